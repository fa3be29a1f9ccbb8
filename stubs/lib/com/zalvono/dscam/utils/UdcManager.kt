package com.zalvono.dscam.utils

/**
 * Stand-in for the analytics service switch: no analytics service can be had here, so this only
 * keeps the user's usage-data choice.
 */
class UdcManager private constructor() {

    companion object {
        private val instance = UdcManager()

        @JvmStatic
        fun getInstance(): UdcManager = instance
    }

    var isAnalyticsCollectionEnabled = false
        private set

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        isAnalyticsCollectionEnabled = enabled
    }
}
