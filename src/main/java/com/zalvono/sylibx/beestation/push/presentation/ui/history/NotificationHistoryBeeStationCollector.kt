/*
 * Forwards only the beeStation of each emitted ViewModelState to the wrapped collector, and that
 * beeStation may be null.
 */
package com.zalvono.sylibx.beestation.push.presentation.ui.history

import com.zalvono.sylibx.beestation.auth.data.BeeStation

import kotlinx.coroutines.flow.FlowCollector

/**
 * 알림 이력 화면을 위한 ViewModelState 수집기
 */
internal class NotificationHistoryBeeStationCollector<T>(
    private val collector: FlowCollector<BeeStation?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values of any other type fail with ClassCastException.
        collector.emit((value as ViewModelState).beeStation)
    }
}
