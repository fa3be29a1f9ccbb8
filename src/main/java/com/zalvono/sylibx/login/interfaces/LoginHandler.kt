package com.zalvono.sylibx.login.interfaces

import com.zalvono.sylibx.apivo.vo.ApiInfoVo
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.throwable.WebApiException

/**
 * What the caller of LoginManager hears of a login. validateQueryAll and validateAfterAuthenticated
 * may throw to reject the server; the login then ends in onLoginFail.
 */
interface LoginHandler {
    fun validateQueryAll(allAPIs: Map<String, ApiInfoVo>, loginData: LoginData)

    suspend fun validateAfterAuthenticated(conn: ConnectionManager, loginData: LoginData)

    /** The server wants a 2-step code (or rejected the one sent); log in again with loginData.otpCode. */
    fun onOtpError(exception: WebApiException, loginData: LoginData, supportTrustDevice: Boolean)

    fun onLoginSuccess(authVo: AuthVo, loginData: LoginData)

    /** The server suggests another address; answer with acceptSuggestConn or denySuggestConn. */
    fun onSuggestConn(authVo: AuthVo, loginData: LoginData, url: String)

    fun onLoginFail(e: Exception, loginData: LoginData?)

    fun onLoginCancel()
}
