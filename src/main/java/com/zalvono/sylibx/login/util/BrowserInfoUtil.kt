/*
 * Reports whether Chrome is the enabled, exported activity that resolves a plain https view
 * intent. No resolution or any exception yields false.
 */
package com.zalvono.sylibx.login.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object BrowserInfoUtil {

    fun isChromeAvailable(context: Context): Boolean {
        return try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"))
            // With flags 0 this returns the single best match, which can be a chooser rather than
            // a browser; in that case the package check fails.
            val info = context.packageManager.resolveActivity(browserIntent, 0)
            info?.activityInfo?.let { it.enabled && it.exported && it.packageName == "com.android.chrome" } ?: false
        }
        catch (e: Exception) {
            false
        }
    }
}
