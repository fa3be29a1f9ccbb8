package com.zalvono.bee.cam.ui.floatingplayer.model

import com.zalvono.bee.cam.ui.component.filters.model.FilterState

/** The Search chip shown while no filter is set; a click opens the type sheet. */
data class SearchFilterState(
    override val shouldShow: Boolean,
    override val isChecked: Boolean,
    override val text: String,
) : FilterState
