package com.zalvono.sylibx.webapi.extension

/**
 * Returns the value, or throws IllegalStateException when it is null.
 */
fun <T> T?.require(): T = this ?: throw IllegalStateException("Required value was null")
