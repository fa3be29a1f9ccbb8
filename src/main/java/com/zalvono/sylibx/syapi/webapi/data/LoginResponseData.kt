package com.zalvono.sylibx.syapi.webapi.data

/** What a login answered that the connection keeps: the trusted device's id, when one was asked for. */
class LoginResponseData(val did: String?)
