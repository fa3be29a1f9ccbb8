package com.zalvono.bee.cam.ui.component.filters.model

/** The date chip: checked while a date is chosen. */
data class DateFilterState(
    override val shouldShow: Boolean,
    override val isChecked: Boolean,
    override val text: String,
) : FilterState
