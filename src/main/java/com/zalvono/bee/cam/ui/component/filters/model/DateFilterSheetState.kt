package com.zalvono.bee.cam.ui.component.filters.model

/** The date sheet: its intervals, the range it starts a custom choice from, and the list's order. */
data class DateFilterSheetState(
    val intervals: List<Type>,
    val timeRange: LongRange,
    val sortOrder: SortOrder,
) {
    data class Type(
        val interval: DateInterval,
        val text: String,
        val isChecked: Boolean,
    )
}
