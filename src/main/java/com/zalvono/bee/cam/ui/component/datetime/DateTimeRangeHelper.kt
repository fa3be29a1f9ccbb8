package com.zalvono.bee.cam.ui.component.datetime

import java.time.LocalDate
import java.time.ZoneId

/** Day ranges in the phone's time zone, in epoch milliseconds, both ends included. */
object DateTimeRangeHelper {
    /** Today, from 00:00 to 23:59:59.999. */
    fun getCurrentDayMillisRange(): LongRange = getLastDaysMillisRange(1)

    /** The last [days] days up to the end of today. */
    fun getLastDaysMillisRange(days: Int): LongRange {
        val today = LocalDate.now()
        return getDaysMillisRange(today.minusDays(days - 1L), today)
    }

    /** From the start of [first] to the end of [last]. */
    fun getDaysMillisRange(first: LocalDate, last: LocalDate): LongRange {
        val zone = ZoneId.systemDefault()
        return first.atStartOfDay(zone).toInstant().toEpochMilli() until last.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    }
}
