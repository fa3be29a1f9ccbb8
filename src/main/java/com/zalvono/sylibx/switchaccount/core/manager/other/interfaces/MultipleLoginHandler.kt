package com.zalvono.sylibx.switchaccount.core.manager.other.interfaces

import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData

/** An app that keeps several sessions at once: switching reuses a saved session without logging in. */
interface MultipleLoginHandler {
    /** Checks the station of the saved session (throws to refuse it). */
    suspend fun validateQueryAllWithConnection(loginData: LoginData)

    fun onLoginSuccessWithConnection(authVo: AuthVo, loginData: LoginData)
}
