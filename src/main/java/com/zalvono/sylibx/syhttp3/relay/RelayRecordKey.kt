package com.zalvono.sylibx.syhttp3.relay

/**
 * Names the relay record of a server (its QuickConnect ID or host) over http or https.
 */
data class RelayRecordKey private constructor(val serverId: String, val isHttps: Boolean) {
    companion object {
        @JvmStatic
        fun getInstance(serverId: String, isHttps: Boolean) = RelayRecordKey(serverId, isHttps)
    }
}
