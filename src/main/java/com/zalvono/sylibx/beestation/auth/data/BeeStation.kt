package com.zalvono.sylibx.beestation.auth.data

import com.zalvono.sylibx.login.model.LoginData

/** The station the app is logged in to: its address as typed at login, and the account. */
data class BeeStation(val address: String, val account: String) {
    constructor(loginData: LoginData) : this(loginData.userInputAddress, loginData.account)
}
