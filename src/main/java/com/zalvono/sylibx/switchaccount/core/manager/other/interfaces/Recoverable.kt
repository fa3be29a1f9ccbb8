package com.zalvono.sylibx.switchaccount.core.manager.other.interfaces

import com.zalvono.sylibx.login.model.LoginData

/** Logs in to a saved account again: with its session if that still holds, else with what it was saved with. */
interface Recoverable {
    fun recoverConnection(loginData: LoginData)
}
