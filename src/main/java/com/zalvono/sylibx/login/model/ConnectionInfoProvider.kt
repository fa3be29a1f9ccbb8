package com.zalvono.sylibx.login.model

/** What names a connection: the address as typed, the account and whether HTTPS is used. */
interface ConnectionInfoProvider {
    val userInputAddress: String
    val account: String
    val isHttps: Boolean
}
