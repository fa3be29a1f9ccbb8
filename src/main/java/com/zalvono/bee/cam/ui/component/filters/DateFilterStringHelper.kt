package com.zalvono.bee.cam.ui.component.filters

import com.zalvono.bee.cam.ui.component.filters.model.SortOrder
import java.text.DateFormat
import java.util.Date

object DateFilterStringHelper {
    /** The range's days as the list shows them: one date for a single day, else both in the list's order. */
    fun getCustomDateFilterString(timeRange: LongRange, sortOrder: SortOrder): String {
        val format = DateFormat.getDateInstance(DateFormat.MEDIUM)
        val first = format.format(Date(timeRange.first))
        val last = format.format(Date(timeRange.last))
        return when {
            first == last -> first
            sortOrder == SortOrder.DESC -> "$last – $first"
            else -> "$first – $last"
        }
    }
}
