package com.zalvono.dscam.utils

import android.content.Context
import com.zalvono.dscam.misc.App

/** The app's own settings, kept across restarts. */
object PrefUtils {
    private const val PREF_NAME = "pref_utils"
    private const val KEY_NEED_SHOW_INSTANT_SEARCH_TUTORIAL = "need_show_instant_search_tutorial"

    private fun prefs() = App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /** True until the instant-search tutorial has been seen (or closed). */
    @JvmStatic
    fun needShowInstantSearchTutorial(): Boolean = prefs().getBoolean(KEY_NEED_SHOW_INSTANT_SEARCH_TUTORIAL, true)

    @JvmStatic
    fun setNeedShowInstantSearchTutorial(need: Boolean) {
        prefs().edit().putBoolean(KEY_NEED_SHOW_INSTANT_SEARCH_TUTORIAL, need).apply()
    }
}
