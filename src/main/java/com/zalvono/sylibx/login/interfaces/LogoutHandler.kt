/*
 * Receives a logout's outcome, success or failure with its exception, for a login.
 */
package com.zalvono.sylibx.login.interfaces

import com.zalvono.sylibx.login.model.LoginData

interface LogoutHandler {
    fun onLogoutSuccess(loginData: LoginData)

    fun onLogoutFail(exception: Exception, loginData: LoginData)
}
