package com.zalvono.dscam.utils

import android.content.Context
import android.content.Intent
import com.zalvono.bee.cam.ui.extension.startActivitySafely
import com.zalvono.dscam.misc.LogCategory
import com.zalvono.svslibx.log.SLog

object SynoUtils {
    /** Starts the intent (a new task from a non-activity context); [tag] names the caller in the log when nothing handles it. */
    @JvmStatic
    fun startActivityWithFlag(tag: String, context: Context, intent: Intent) {
        if (!context.startActivitySafely(intent)) {
            SLog.e(LogCategory.Activity, "$tag: nothing opens ${intent.data}")
        }
    }
}
