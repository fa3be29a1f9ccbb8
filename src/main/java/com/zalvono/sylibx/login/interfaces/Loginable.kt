/*
 * Starts a login for the given login data, or cancels the running one.
 */
package com.zalvono.sylibx.login.interfaces

import com.zalvono.sylibx.login.model.LoginData

interface Loginable {
    fun createNewConnection(loginData: LoginData)

    fun cancelLogin()
}
