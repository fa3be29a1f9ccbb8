package com.zalvono.bee.cam.ui.floatingplayer.model

import com.zalvono.bee.cam.ui.component.filters.model.FilterState

/** The chip of the chosen instant-search type; a click opens the type sheet. */
data class InstantSearchFilterState(
    override val shouldShow: Boolean,
    override val isChecked: Boolean,
    override val text: String,
) : FilterState
