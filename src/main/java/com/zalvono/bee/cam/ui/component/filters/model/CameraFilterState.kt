package com.zalvono.bee.cam.ui.component.filters.model

/** The camera chip: checked while one camera is chosen, whose name it then shows. */
data class CameraFilterState(
    override val shouldShow: Boolean,
    override val isChecked: Boolean,
    override val text: String,
) : FilterState
