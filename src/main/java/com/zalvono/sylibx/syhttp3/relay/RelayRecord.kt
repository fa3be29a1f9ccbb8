package com.zalvono.sylibx.syhttp3.relay

/**
 * How a server was last reached. connectivity: 0 none, 1 IP, 2 internal, 3 DDNS, 4 FQDN,
 * 5 external, 6 hole punch, 7 tunnel.
 */
data class RelayRecord(val key: RelayRecordKey, val connectivity: Int)
