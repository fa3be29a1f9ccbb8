package com.zalvono.dscam.debug

import android.content.Context
import com.zalvono.dscam.misc.App

/** Debug flags, kept in the app's storage so that they outlive a restart. */
object DebugUtility {
    private const val PREF_NAME = "debug_utility"
    private const val KEY_FORCE_DISABLE_WEBSOCKET = "force_disable_websocket"

    private fun prefs() = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun isForceDisableWebSocket(): Boolean = prefs().getBoolean(KEY_FORCE_DISABLE_WEBSOCKET, false)

    @JvmStatic
    fun setForceDisableWebSocket(disable: Boolean) {
        prefs().edit().putBoolean(KEY_FORCE_DISABLE_WEBSOCKET, disable).apply()
    }
}
