package com.zalvono.bee.cam.ui.eventlist.model

import com.zalvono.bee.cam.ui.component.filters.model.FilterState

/** The event type chip of the event list. */
data class EventTypeFilterState(
    override val shouldShow: Boolean,
    override val isChecked: Boolean,
    override val text: String,
) : FilterState
