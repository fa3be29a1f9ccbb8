package com.zalvono.sylibx.syhttp3.events

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Hands each relay event to the callbacks on the main thread, in the order the events were sent.
 */
object RelayEventManager {
    interface Callback {
        suspend fun onEvent(event: RelayEvent) {
        }
    }

    private val callbacks = CopyOnWriteArrayList<Callback>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun addCallback(callback: Callback) {
        callbacks.addIfAbsent(callback)
    }

    fun removeCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    fun send(event: RelayEvent) {
        scope.launch { callbacks.forEach { it.onEvent(event) } }
    }
}
