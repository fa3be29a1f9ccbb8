/*
 * Moves login to a suggested server address. It first queries that address with copied login data,
 * then authenticates against it. If the query fails, it falls back to the deny path with the
 * original data. If auth fails, it reports the failure.
 */
package com.zalvono.sylibx.login

import android.util.Log
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal suspend fun LoginManager.acceptSuggestConnBody(scope: CoroutineScope, loginData: LoginData, url: String, authVo: AuthVo) {
    val nextLoginData = loginData.copy(userInputAddress = url, isHttps = url.toHttpUrlOrNull()?.isHttps ?: true)
    try {
        doQueryAll(nextLoginData)
    } catch (e: Exception) {
        Log.d(LoginManager.TAG, "suggest conn is unavailable.")
        e.printStackTrace()
        // The original loginData, not the suggested copy, goes to the deny path.
        denySuggestConn(authVo, loginData)
        return
    }

    try {
        // The CancellationException this throws is an Exception, so it is also caught below and
        // passed to onLoginFail.
        scope.ensureActive()
        doAuth(nextLoginData)
    } catch (e: Exception) {
        Log.e(LoginManager.TAG, e.toString())
        onLoginFail(e, nextLoginData)
    }
}
