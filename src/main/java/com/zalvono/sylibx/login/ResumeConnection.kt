/*
 * Re-tests ports for the saved base URL, then resumes the login; every exception, including a null
 * baseUrl, goes to onLoginFail.
 */
package com.zalvono.sylibx.login

import com.zalvono.sylibx.login.model.LoginData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun <T : LoginData> CoroutineScope.resumeConnection(
    loginManager: LoginManager,
    loginData: T,
) {
    try {
        loginManager.testPortAndQueryAllForUrls(
            loginData,
            listOf(loginData.baseUrl!!.toUrl()),
        )
        // Cancellation during the port test stops the call before doResume.
        ensureActive()
        loginManager.doResume(loginData)
    } catch (e: Exception) {
        loginManager.onLoginFail(e, loginData)
    }
}
