/*
 * Asks the server whether the auth redirect endpoint accepts the callback URI under this app's
 * auth session name, and reports the result through two BooleanRef out-parameters. Any failure is
 * only logged and leaves both refs unchanged, so the caller's initial values act as defaults.
 */
package com.zalvono.sylibx.login

import android.content.Context
import android.util.Log
import com.zalvono.sylibx.login.api.AuthRedirectUriApi
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import kotlin.jvm.internal.Ref

internal suspend fun checkSupportWebLogin(
    context: Context,
    connectionManager: ConnectionManager,
    callbackUri: String,
    isInvalidPortalPort: Ref.BooleanRef,
    isSupportWebLogin: Ref.BooleanRef,
) {
    try {
        val checkVo = AuthRedirectUriApi.checkAsync(
            connectionManager,
            SynoLoginUtil.getAuthSessionName(context),
            callbackUri,
        ).await().also {
            connectionManager.validate(it)
        }.data ?: throw WebApiException(WebApiErrorCode.WEBAPI_EMPTY_DATA)
        // The port flag is set only when the returned code equals that one error code.
        isInvalidPortalPort.element = checkVo.code == WebApiErrorCode.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID.code
        isSupportWebLogin.element = checkVo.available
    } catch (e: Exception) {
        Log.e(LoginManager.TAG, e.toString())
    }
}
