/*
 * Turns connectivity codes 1–7 into labels; any other code, including 0, gives "Unknown".
 */
package com.zalvono.sylibx.beestation.qc.status.monitoring

internal fun Int.toConnectivityString(): String {
    return when (this) {
        1 -> "IP"
        2 -> "Internal"
        3 -> "DDNS"
        4 -> "FQDN"
        5 -> "External"
        6 -> "Punch"
        7 -> "Tunnel"
        else -> "Unknown"
    }
}
