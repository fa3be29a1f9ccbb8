package com.zalvono.svslibx.log

import android.util.Log

/** The app's log: each line is tagged with the name of its category. */
object SLog {
    @JvmStatic
    fun e(category: Enum<*>, message: String, throwable: Throwable? = null) {
        Log.e(category.name, message, throwable)
    }
}
