package com.zalvono.sylibx.login.interfaces

import com.zalvono.sylibx.webapi.ConnectionManager

interface WebLoginHandler {
    /** Whether the caller offers web login on this server at all. */
    suspend fun isSupportWebLogin(conn: ConnectionManager): Boolean

    /** Then LoginManager.launchWebLogin opens the server's login page when isSupport is true. */
    fun onCheckWebLoginSuccess(isSupport: Boolean, urlForAmfa: Boolean)
}
