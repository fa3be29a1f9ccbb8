/*
 * Lets AppAuth's BrowserSelector accept only Custom Tab capable browsers from a fixed package
 * list, and only if they can open an https view intent. matches first rejects descriptors without
 * Custom Tab support, then resolves the shared test intent against the descriptor's package.
 * isCustomTabsIntentAvailable runs the selector with this matcher and turns any exception into
 * false.
 */
package com.zalvono.sylibx.login.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import net.openid.appauth.browser.BrowserDescriptor
import net.openid.appauth.browser.BrowserMatcher
import net.openid.appauth.browser.BrowserSelector

class CustomTabBrowserMatcher(private val context: Context) : BrowserMatcher {

    /**
     * Built once per matcher and reused across calls. matches overwrites its target package before
     * each resolve, so an earlier package never affects a later check.
     */
    private val browserIntent by lazy {
        Intent(Intent.ACTION_VIEW, Uri.parse(URL_FOR_TEST))
    }

    override fun matches(descriptor: BrowserDescriptor): Boolean {
        if (!descriptor.useCustomTab) return false
        return when (descriptor.packageName) {
            PACKAGE_NAME_BRAVE,
            "com.android.chrome",
            "com.sec.android.app.sbrowser",
            "org.mozilla.firefox",
            -> {
                browserIntent.setPackage(descriptor.packageName)
                val info = context.packageManager.resolveActivity(browserIntent, 0)
                // A null resolution means the package has no activity for the intent, which counts
                // as no match.
                info?.activityInfo?.let { it.enabled && it.exported } ?: false
            }
            else -> false
        }
    }

    companion object {

        private const val PACKAGE_NAME_BRAVE = "com.brave.browser"
        private const val PACKAGE_NAME_OPERA = "com.opera.browser"
        private const val PACKAGE_NAME_OPERA_MINI = "com.opera.mini.native"
        private const val PACKAGE_NAME_EDGE = "com.microsoft.emmx"
        private const val PACKAGE_NAME_UC_BROWSER = "com.UCMobile.intl"

        private const val URL_FOR_TEST = "https://www.vendor.example"

        internal fun isCustomTabsIntentAvailable(context: Context): Boolean =
            try {
                // select returns null when no installed browser passes matches.
                BrowserSelector.select(context, CustomTabBrowserMatcher(context)) != null
            }
            catch (e: Exception) {
                false
            }
    }
}
