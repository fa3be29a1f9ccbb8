/*
 * Tells whether a protocol name is https, ignoring letter case.
 */
package com.zalvono.sylibx.syhttp3.relay.utils

object RelayCommon {
    @JvmStatic
    fun isHttps(protocol: String): Boolean = protocol.equals("https", ignoreCase = true)
}
