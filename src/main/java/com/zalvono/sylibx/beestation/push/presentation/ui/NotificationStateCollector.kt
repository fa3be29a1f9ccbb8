package com.zalvono.sylibx.beestation.push.presentation.ui

import kotlinx.coroutines.flow.FlowCollector

internal class NotificationStateCollector<T>(
    private val unsafeFlow: FlowCollector<NotificationUiState>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Throws ClassCastException if the upstream emits anything other than ViewModelState.
        val value = value as ViewModelState
        unsafeFlow.emit(
            value = value.toUiState(),
        )
    }
}
