/*
 * NAS stand-in (see NasServer.kt): the station's cameras. Each camera has an id, a name, a status (a name of
 * the app's CameraStatus, e.g. NORMAL, DISABLED, DISCONNECTED, DELETED) and its settings by part; the station
 * keeps the recordings of its cameras. APIs, all behind a logged-in session (requireSession):
 * SYNO.BeeCam.Camera list, get (with the settings), set (merges a part's values), disable, restart,
 * remove and remove_reset (delete_recordings: also its recordings), delete_recordings;
 * SYNO.BeeCam.User list (the station's accounts). A test reads and changes `nas.station`.
 */
package com.zalvono.nas

import com.google.gson.Gson
import java.time.LocalDate
import java.time.ZoneId
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A camera. Its settings are parts of name/value pairs: "device", "format", "image", "connection",
 * "detection", "multiview"; other areas add theirs (e.g. a recording configuration) as parts too, and
 * their own lists (SD-card files, user privileges) as members here.
 */
class NasCamera(val id: Int, var name: String, var status: String = "NORMAL") {
    val settings: MutableMap<String, MutableMap<String, Any?>> = linkedMapOf(
        "device" to linkedMapOf("model" to "BC500", "firmware" to "1.2.$id", "serial" to "BC500-000$id"),
        "format" to linkedMapOf("resolution" to "1920x1080", "frame_rate" to 30, "video_codec" to "H.264", "audio_codec" to "AAC"),
        "image" to linkedMapOf("brightness" to 50, "contrast" to 50, "saturation" to 50, "night_vision" to "auto"),
        "connection" to linkedMapOf("network" to "Wi-Fi", "ssid" to "Home", "signal" to 80),
        "detection" to linkedMapOf("people" to true, "pets" to true, "vehicles" to false, "motion_sensitivity" to 60),
        "multiview" to linkedMapOf("shown" to true, "position" to id),
    )
}

/**
 * A recording of a camera: from [start] (epoch seconds) for [duration] seconds, what it caught ([type]: people,
 * pets, vehicle or md, motion) and its file (null when the file is missing).
 */
class NasRecording(val id: Int, val cameraId: Int, val start: Long, val type: String = "md", val duration: Long = 60,
    var file: ByteArray? = "recording $id".toByteArray())

/** The station's cameras and recordings. */
class NasStation {
    val cameras = ConcurrentHashMap<Int, NasCamera>()
    val recordings: MutableList<NasRecording> = CopyOnWriteArrayList()

    init {
        listOf(NasCamera(1, "Front door"), NasCamera(2, "Living room"), NasCamera(3, "Garage", "DISABLED"), NasCamera(4, "Backyard", "DISCONNECTED"))
            .forEach { cameras[it.id] = it }
        // each camera's recordings: one today, one 5 and one 10 days before
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        cameras.keys.forEach { id -> repeat(3) { recordings += NasRecording(id * 100 + it, id, today - it * 5 * 86_400L, listOf("people", "pets", "vehicle")[it]) } }
    }

    /** The events of the cameras (EventApis.kt). */
    val events: MutableList<NasEvent> = CopyOnWriteArrayList(sampleEvents(cameras.keys))

    /** The camera of the call's id parameter; error 120 (a parameter not valid) when the station has none. */
    fun camera(call: NasCall): NasCamera = cameras[call.param("id").toInt()] ?: throw NasError(120)

    fun summary(camera: NasCamera) = mapOf("id" to camera.id, "name" to camera.name, "status" to camera.status,
        "recordings" to recordings.count { it.cameraId == camera.id })

    fun remove(call: NasCall) {
        val camera = camera(call)
        if (call.param("delete_recordings").toBoolean()) recordings.removeIf { it.cameraId == camera.id }
        cameras.remove(camera.id)
    }
}

private val stations = WeakHashMap<NasServer, NasStation>()

/** The station state of this server. */
val NasServer.station: NasStation get() = synchronized(stations) { stations.getOrPut(this) { NasStation() } }

/** A method that needs a logged-in session. */
private fun signedIn(method: (NasCall) -> Any?): (NasCall) -> Any? = { call -> call.requireSession(); method(call) }

val cameraApis = listOf(
    NasApi("SYNO.BeeCam.Camera", "entry.cgi", 1, 1, mapOf(
        "list" to signedIn { call -> call.server.station.let { s -> mapOf("cameras" to s.cameras.values.sortedBy { it.id }.map(s::summary)) } },
        "get" to signedIn { call -> call.server.station.let { s -> s.camera(call).let { s.summary(it) + ("settings" to it.settings) } } },
        "set" to signedIn { call ->
            @Suppress("UNCHECKED_CAST")
            val values = Gson().fromJson(call.param("values"), Map::class.java) as Map<String, Any?>
            call.server.station.camera(call).settings.getOrPut(call.param("part")) { linkedMapOf() }.putAll(values)
            null
        },
        "disable" to signedIn { call -> call.server.station.camera(call).status = "DISABLED"; null },
        // a restart brings a camera back online; a disabled one stays disabled
        "restart" to signedIn { call -> call.server.station.camera(call).let { if (it.status != "DISABLED") it.status = "NORMAL" }; null },
        "remove" to signedIn { call -> call.server.station.remove(call); null },
        // the camera is reset to its factory settings as it leaves the station
        "remove_reset" to signedIn { call -> call.server.station.camera(call).settings.clear(); call.server.station.remove(call); null },
        "delete_recordings" to signedIn { call -> call.server.station.let { s -> s.camera(call).id.let { id -> s.recordings.removeIf { it.cameraId == id } } }; null },
    )),
    NasApi("SYNO.BeeCam.User", "entry.cgi", 1, 1, mapOf(
        "list" to signedIn { call -> mapOf("users" to call.server.auth.accounts.keys.sorted().map { mapOf("name" to it) }) },
    )),
)
