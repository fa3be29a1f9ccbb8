/*
 * Narrows relay events to the service's current server and turns each one into a connectivity code
 * for the floating icon. Code 0 stands for a deleted or cleared record, a failed request or ping,
 * or a successful request with no record. Loaded events leave the icon unchanged.
 */
package com.zalvono.sylibx.beestation.qc.status.monitoring

import com.zalvono.sylibx.syhttp3.events.RelayEvent
import com.zalvono.sylibx.syhttp3.events.RelayEventManager

internal class RelayEventCallback(private val service: MonitorQcStatusService) : RelayEventManager.Callback {
    override suspend fun onEvent(event: RelayEvent) {
        super.onEvent(event)
        // Read once, so the check and the uses below see the same snapshot.
        val info = service.monitoringServerInfo
        if (info == null || info.serverId != event.serverId) return

        // Ending with .let {} turns the when into an expression, which must cover every event
        // kind.
        when (event) {
            is RelayEvent.Record.Updated -> service.updateFloatingIcon(event.record.connectivity)
            is RelayEvent.Record.Deleted,
            is RelayEvent.Record.Cleared -> service.updateFloatingIcon(0)
            is RelayEvent.Record.Loaded -> {
            }
            is RelayEvent.Interceptor.RequestProceed -> {
                // A successful request with no record still shows 0, the same as a failure.
                if (event.isSuccess) {
                    event.record?.let {
                        service.updateFloatingIcon(it.connectivity)
                    } ?: service.updateFloatingIcon(0)
                } else {
                    service.updateFloatingIcon(0)
                }
            }
            is RelayEvent.Resolve.PingCacheUrlResult -> {
                // A failed ping shows 0, even though the event carries a record.
                service.updateFloatingIcon(
                    if (event.pingSuccess) event.record.connectivity else 0,
                )
            }
        }.let {}
    }
}
