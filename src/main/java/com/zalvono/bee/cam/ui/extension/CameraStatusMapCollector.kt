package com.zalvono.bee.cam.ui.extension

import com.zalvono.bee.cam.domain.camera.CameraStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Picks the status of [cameraId] out of each emitted list (null if absent) and forwards it.
 */
internal class CameraStatusMapCollector(
    private val collector: FlowCollector<CameraStatus?>,
    private val cameraId: Int
) : FlowCollector<List<Pair<Int, CameraStatus>>> {
    override suspend fun emit(value: List<Pair<Int, CameraStatus>>) {
        // Only the first pair with a matching id is used. An empty list yields null.
        val status = value.firstOrNull { it.first == cameraId }?.second
        collector.emit(status)
    }
}
