package com.zalvono.sylibx.login.util

import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil

object AddressUtil {
    private val IPV4 = Regex("\\d{1,3}(\\.\\d{1,3}){3}")

    /** An address that is a QuickConnect ID, alone or in a URL: the server is reached through the relay. */
    fun isQuickConnectLink(address: String): Boolean =
        RelayUtil.isQuickConnectId(address.trim().substringAfter("://").substringBefore('/').substringBefore(':'))

    /** A URL as the server gives it, in the form an address is typed: no spaces, no trailing "/". */
    fun unifyAddress(url: String): String = url.trim().trimEnd('/')

    fun isIpAddress(host: String): Boolean = IPV4.matches(host) || host.contains(':')
}
