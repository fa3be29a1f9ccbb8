package com.zalvono.bee.cam.domain.camera

import com.zalvono.bee.cam.data.remote.CameraWebApi
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.dscam.misc.App
import com.zalvono.dscam.misc.LogCategory
import com.zalvono.svslibx.log.SLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The cameras of the logged-in station with their status. While anyone watches, the list is read
 * from the station every few seconds, and at once after a change made in the app (refresh).
 */
object CameraStatusRepository {
    private const val POLL_INTERVAL_MS = 5_000L

    /** Null until the first list arrives, so a watcher never takes "not loaded yet" for "no camera". */
    private val cameras = MutableStateFlow<List<Camera>?>(null)

    val cameraListFlow: Flow<List<Camera>> = cameras.filterNotNull()

    val cameraStatusListFlow: Flow<List<Pair<Int, CameraStatus>>> = cameraListFlow.map { list -> list.map { it.id to it.status } }

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            cameras.subscriptionCount.map { it > 0 }.distinctUntilChanged().collectLatest { watched ->
                while (watched) {
                    refresh()
                    delay(POLL_INTERVAL_MS)
                }
            }
        }
    }

    /** Reads the list from the station; on failure the last list stays. */
    suspend fun refresh() {
        val conn = BCLoginManager.getConnectionManager(App.getContext()) ?: return
        try {
            cameras.value = CameraWebApi.list(conn).map { it.toCamera() }
        } catch (e: Exception) {
            SLog.e(LogCategory.Camera, "camera list", e)
        }
    }

    /** Forgets the list (logout). */
    fun clear() {
        cameras.value = null
    }
}
