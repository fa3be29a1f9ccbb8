/*
 * Logs out or suspends a login in two phases. The first phase does real work only when noise is
 * set: it installs a resume interceptor, checks desk timeout and revokes through the optional AMFA
 * helper. Its errors are swallowed, so the second phase always runs. The second phase calls
 * suspend or logout and reports success or failure to loginManager. On a full logout it also
 * clears noise, cookies and the stored data. onLogoutFinish is called in every case.
 */
package com.zalvono.sylibx.login

import android.content.Context
import com.zalvono.sylibx.login.api.DeskTimeoutApi
import com.zalvono.sylibx.login.codeauth.AuthResumeInterceptor
import com.zalvono.sylibx.login.logout.RetryLogoutManager
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.util.CookieUtil
import okhttp3.HttpUrl

/**
 * Logout from current connection.
 */
internal suspend fun <T : LoginData> T.logoutInternal(
    context: Context,
    connectionManager: ConnectionManager,
    isSuspension: Boolean,
    webApiLoginManager: WebApiLoginManager,
    logoutSession: String,
    loginManager: LoginManager,
    url: HttpUrl
) {
    try {
        connectionManager.checkAndQueryAllAsync()
        val noise = this.noise
        if (noise != null) {
            connectionManager.addInterceptor(
                AuthResumeInterceptor(
                    connectionManager,
                    this.account,
                    noise,
                    logoutSession,
                )
            )
            DeskTimeoutApi.checkAsync(
                connectionManager,
            ).await()
            LoginManager.getAmfaHelper()?.revoke(context, this, connectionManager)
        }
    } catch (e: Exception) {
        // Failures while preparing do not stop the logout itself.
    }

    try {
        if (isSuspension) {
            webApiLoginManager.suspend(logoutSession)
        } else {
            webApiLoginManager.logout(logoutSession)
        }
        loginManager.onLogoutSuccess(this)
    } catch (e: Exception) {
        // A retry is queued only for a failed full logout of a login that still had noise; a
        // failed suspension is only reported.
        if (isSuspension.not() && this.noise != null) {
            RetryLogoutManager.retryLogoutLater(context, this)
        }
        loginManager.onLogoutFail(e, this)
    } finally {
        // This runs in finally, so a full logout drops the local noise, cookie and stored data
        // even when the server call failed.
        if (isSuspension.not()) {
            if (this.noise != null) {
                this.noise = null
            }
            CookieUtil.removeCookie(
                context,
                url.toString(),
                this.account,
            )
            webApiLoginManager.clearData()
        }
        loginManager.onLogoutFinish(this)
    }
}
