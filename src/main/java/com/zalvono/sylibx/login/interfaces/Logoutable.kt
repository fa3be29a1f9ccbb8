/*
 * Ends a login's session by logout or by suspend, given the login data and its ClearableCookieJar.
 */
package com.zalvono.sylibx.login.interfaces

import com.franmontiel.persistentcookiejar.ClearableCookieJar
import com.zalvono.sylibx.login.model.LoginData

interface Logoutable {
    fun logout(loginData: LoginData, clearableCookieJar: ClearableCookieJar)

    fun suspend(loginData: LoginData, clearableCookieJar: ClearableCookieJar)
}
