package com.zalvono.bee.cam.domain.auth

import android.content.Context

/** The app's login state: the account saved by the last successful login. */
object BCLoginManager {
    private const val PREF_NAME = "bc_login"
    private const val KEY_LOGIN_DATA = "login_data"

    @JvmStatic
    fun isLogin(context: Context): Boolean =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).contains(KEY_LOGIN_DATA)
}
