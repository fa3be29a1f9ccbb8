/*
 * Treats a launch intent as the web-login callback when its scheme and host match the redirect
 * URI; path and query are not compared, and no redirect URI means false.
 */
package com.zalvono.sylibx.beestation.auth

import android.content.Intent
import android.net.Uri
import com.zalvono.dscam.misc.App
import com.zalvono.sylibx.login.util.SynoLoginUtil

object BSAuthManager {

    /** True when the launch intent carries the web-login redirect. */
    @JvmStatic
    fun isNeedRedirect(intent: Intent?): Boolean {
        val data = intent?.data ?: return false
        val redirect = SynoLoginUtil.getRedirectUri(App.getContext())?.let(Uri::parse) ?: return false
        return data.scheme == redirect.scheme && data.host == redirect.host
    }
}
