/*
 * Identifies the server to watch and whether it uses HTTPS.
 */
package com.zalvono.sylibx.beestation.qc.status.monitoring

internal data class MonitoringServerInfo(
    val serverId: String,
    val isHttps: Boolean,
)
