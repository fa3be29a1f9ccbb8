/*
 * Wraps a platform PopupMenu: each section becomes a menu group whose id is its index, and a click
 * is traced back through group and item id to its section and option before reaching the listener.
 */
package com.zalvono.bee.cam.ui.component.popupmenu

import android.content.Context
import android.view.Menu
import android.view.View
import android.widget.PopupMenu

/** A menu at [anchor] with its options in sections; a click on an option goes to [listener] with its section. */
class BasePopupMenu(
    context: Context,
    anchor: View,
    sections: List<Section>,
    listener: (Section?, Option) -> Unit,
) {
    private val popup = PopupMenu(context, anchor).apply {
        sections.forEachIndexed { group, section ->
            section.options.forEach { menu.add(group, it.id, Menu.NONE, it.text) }
        }
        // Dividers are switched on for the whole menu if any one section asks for one, and the
        // platform draws them between groups.
        menu.setGroupDividerEnabled(sections.any { it.showDivider })
        setOnMenuItemClickListener { item ->
            val section = sections.getOrNull(item.groupId)
            // Option ids need only be unique within a section; a click that matches no section or
            // option is not consumed.
            val option = section?.options?.firstOrNull { it.id == item.itemId } ?: return@setOnMenuItemClickListener false
            listener(section, option)
            true
        }
    }

    fun show() = popup.show()

    data class Option(val id: Int, val text: String)

    data class Section(val options: List<Option>, val showDivider: Boolean)
}
