package com.zalvono.sylibx.login.util

import android.content.Context
import com.zalvono.sylibx.login.R

object SynoLoginUtil {

    /** The URI the NAS login page redirects to after a web login (caught by AppAuth's receiver). */
    @JvmStatic
    fun getRedirectUri(context: Context): String? = context.getString(R.string.login_redirect_uri)
}
