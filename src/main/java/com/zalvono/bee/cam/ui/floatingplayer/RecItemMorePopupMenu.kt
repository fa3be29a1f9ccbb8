/*
 * Builds a single-section popup menu for a recording item. Constructor flags decide which of the
 * share, download and delete options appear, and a tap is forwarded to the matching
 * OnItemClickListener callback by option id.
 */
package com.zalvono.bee.cam.ui.floatingplayer

import android.content.Context
import android.view.View
import com.zalvono.bee.cam.ui.component.popupmenu.BasePopupMenu
import com.zalvono.dscam.R

class RecItemMorePopupMenu(
    context: Context,
    anchor: View,
    enableDownloadAndShare: Boolean,
    enableDelete: Boolean,
    private val listener: OnItemClickListener,
) {

    /**
     * The ids only need to be distinct within this menu, because the click handler maps each one
     * back to its callback.
     */
    companion object {
        private const val SHARE_ID = 0
        private const val DOWNLOAD_ID = 1
        private const val DELETE_ID = 2
    }

    private val popup: BasePopupMenu
    private val section: BasePopupMenu.Section

    /**
     * Share and Download depend on one flag and are added before Delete, so the order is Share,
     * Download, Delete. When both flags are false, the section has no options.
     */
    init {
        val options = mutableListOf<BasePopupMenu.Option>()
        if (enableDownloadAndShare) {
            options.add(BasePopupMenu.Option(SHARE_ID, context.getString(R.string.str_share)))
            options.add(BasePopupMenu.Option(DOWNLOAD_ID, context.getString(R.string.str_download)))
        }
        if (enableDelete) {
            options.add(BasePopupMenu.Option(DELETE_ID, context.getString(R.string.str_delete)))
        }
        section = BasePopupMenu.Section(options = options, showDivider = false)
        // The click handler matches only the three ids defined above and ignores any other option
        // id.
        popup = BasePopupMenu(
            context = context,
            anchor = anchor,
            sections = listOf(section),
            listener = { _, option ->
                when (option.id) {
                    SHARE_ID -> {
                        listener.onShareClick()
                    }

                    DOWNLOAD_ID -> {
                        listener.onDownloadClick()
                    }

                    DELETE_ID -> {
                        listener.onDeleteClick()
                    }
                }
            },
        )
    }

    fun show() {
        popup.show()
    }

    interface OnItemClickListener {
        fun onShareClick()
        fun onDownloadClick()
        fun onDeleteClick()
    }
}
