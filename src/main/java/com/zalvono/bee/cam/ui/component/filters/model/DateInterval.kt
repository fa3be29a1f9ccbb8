package com.zalvono.bee.cam.ui.component.filters.model

import com.zalvono.bee.cam.ui.component.datetime.DateTimeRangeHelper

/** The date sheet's choices: today and the last 7, 14 or 30 days (each up to the end of today), or a custom range. */
enum class DateInterval(private val days: Int) {
    TODAY(1),
    LAST_7_DAYS(7),
    LAST_14_DAYS(14),
    LAST_30_DAYS(30),
    CUSTOM(0);

    /** The interval's range as of now; null for CUSTOM, which has none of its own. */
    fun toRange(): LongRange? = if (this == CUSTOM) null else DateTimeRangeHelper.getLastDaysMillisRange(days)

    companion object {
        /** The preset whose range as of now is exactly [range]; null if none is. */
        fun getToDateInterval(range: LongRange): DateInterval? = entries.firstOrNull { it.toRange() == range }
    }
}
