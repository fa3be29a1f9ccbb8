/*
 * Maps each ViewModelState emitted upstream to its NotificationUiState and forwards the result
 * downstream.
 */
package com.zalvono.sylibx.beestation.push.presentation.ui

import kotlinx.coroutines.flow.FlowCollector

internal class NotificationStateCollector<T>(
    private val collector: FlowCollector<NotificationUiState>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any other value type throws ClassCastException.
        collector.emit((value as ViewModelState).toUiState())
    }
}
