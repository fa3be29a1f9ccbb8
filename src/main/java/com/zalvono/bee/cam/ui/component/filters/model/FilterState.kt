package com.zalvono.bee.cam.ui.component.filters.model

/** A filter chip: shown or not, checked while its filter is set, and its text. */
interface FilterState {
    val shouldShow: Boolean
    val isChecked: Boolean
    val text: String

    fun isSelected(): Boolean = isChecked
}
