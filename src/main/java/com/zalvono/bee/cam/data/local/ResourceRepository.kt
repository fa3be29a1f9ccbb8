package com.zalvono.bee.cam.data.local

import android.content.Context
import androidx.annotation.StringRes

/** The app's texts, for code that has no context of its own. */
class ResourceRepository(private val context: Context) {
    fun getString(@StringRes id: Int, vararg args: Any): String = context.getString(id, *args)
}
