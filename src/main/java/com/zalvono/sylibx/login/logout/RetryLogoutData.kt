package com.zalvono.sylibx.login.logout

import com.zalvono.sylibx.login.model.LoginData

/** A logout of a Noise session that failed: the login, its failed retries so far and the authenticator to revoke. */
data class RetryLogoutData(
    val loginData: LoginData,
    val retryTime: Int = 0,
    val authenticatorId: String? = null,
)
