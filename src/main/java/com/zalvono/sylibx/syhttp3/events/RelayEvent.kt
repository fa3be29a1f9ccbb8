package com.zalvono.sylibx.syhttp3.events

import com.zalvono.sylibx.syhttp3.relay.RelayRecord

/**
 * What the relay tells about a server (its QuickConnect ID or host).
 */
sealed class RelayEvent(val serverId: String) {
    sealed class Record(serverId: String) : RelayEvent(serverId) {
        class Loaded(val record: RelayRecord) : Record(record.key.serverId)
        class Updated(val record: RelayRecord) : Record(record.key.serverId)
        class Deleted(serverId: String) : Record(serverId)
        class Cleared(serverId: String) : Record(serverId)
    }

    sealed class Interceptor(serverId: String) : RelayEvent(serverId) {
        /** A request went out; record is how its server was reached, if known. */
        class RequestProceed(serverId: String, val isSuccess: Boolean, val record: RelayRecord?) : Interceptor(serverId)
    }

    sealed class Resolve(serverId: String) : RelayEvent(serverId) {
        class PingCacheUrlResult(val pingSuccess: Boolean, val record: RelayRecord) : Resolve(record.key.serverId)
    }
}
