package com.zalvono.bee.cam.ui.component.filters.model

/** The order of a list by time: newest first (DESC) or oldest first (ASC). */
enum class SortOrder {
    DESC,
    ASC,
}
