package com.zalvono.bee.cam.ui.extension

/** A range as its two ends, as load conditions keep it. */
fun LongRange.toPair(): Pair<Long, Long> = first to last

fun Pair<Long, Long>.toLongRange(): LongRange = first..second
