package com.zalvono.dscam.debug

object DebugPreferenceHelper {
    /** Nothing in this app checks station compatibility, so its debug item stays hidden. */
    const val IGNORE_STATION_COMPATIBILITY_VISIBLE = false
}
