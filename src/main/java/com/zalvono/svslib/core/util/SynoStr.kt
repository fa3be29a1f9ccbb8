package com.zalvono.svslib.core.util

import android.content.Context
import androidx.annotation.StringRes

/** The string resource [id] with its positional placeholders (%1$s, %2$s, ...) filled with [args]. */
fun synoStr(@StringRes id: Int, context: Context, vararg args: String): CharSequence = context.getString(id, *args)
