package com.zalvono.sylibx.login.throwable

/** The server is a Bee Station and the app does not support Bee Station. */
class BeeNotSupportException : Exception()
