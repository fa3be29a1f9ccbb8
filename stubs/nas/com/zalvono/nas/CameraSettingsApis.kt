/*
 * NAS stand-in (see NasServer.kt): what the camera settings' sub-screens read and change on the station, for
 * each camera of CameraApis.kt: the files on its SD card, which of the station's accounts may see it, and its
 * recording configuration (the part "recording" of its settings). APIs, all behind a logged-in session:
 * SYNO.BeeCam.SDCard list (offset, limit: a page of the files, newest first, and their total), delete (names:
 * a JSON array); SYNO.BeeCam.Privilege list (the station's accounts, each with has_access), set (name,
 * has_access); SYNO.BeeCam.Recording get, set (the values given). A test reads and changes them through
 * `nas.station.cameras`.
 */
package com.zalvono.nas

import com.google.gson.Gson
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A recording on a camera's SD card; time in seconds since 1970. */
class NasSdFile(val name: String, val size: Long, val time: Long)

private val sdCardsOf = WeakHashMap<NasCamera, MutableList<NasSdFile>>()
private val viewersOf = WeakHashMap<NasCamera, MutableSet<String>>()

/** The files on the camera's SD card (listed newest first): 25 recordings of an hour at first. */
val NasCamera.sdCardFiles: MutableList<NasSdFile>
    get() = synchronized(sdCardsOf) {
        sdCardsOf.getOrPut(this) {
            CopyOnWriteArrayList((24 downTo 0).map { NasSdFile("VID_${id}_%02d.mp4".format(it), 50_000_000L + it * 1000, 1_700_000_000L + it * 3600) })
        }
    }

/** The accounts that may see the camera: admin at first. */
val NasCamera.viewers: MutableSet<String>
    get() = synchronized(viewersOf) { viewersOf.getOrPut(this) { ConcurrentHashMap.newKeySet<String>().apply { add("admin") } } }

/**
 * The camera's recording configuration: the quality of continuous and of detection recording, whether
 * recordings are kept for retention_days only (none set at first), and the weekly schedule: 168 digits, an
 * hour each from Sunday 00:00, 0 no recording, 1 continuous, 2 on detection.
 */
val NasCamera.recording: MutableMap<String, Any?>
    get() = synchronized(settings) {
        settings.getOrPut("recording") {
            linkedMapOf("continuous_type" to "HIGH", "detection_type" to "HIGH", "retention_enable" to false, "schedule" to "1".repeat(168))
        }
    }

private fun signedIn(method: (NasCall, NasCamera) -> Any?): (NasCall) -> Any? = { call ->
    call.requireSession()
    method(call, call.server.station.camera(call))
}

val cameraSettingsApis = listOf(
    NasApi("SYNO.BeeCam.SDCard", "entry.cgi", 1, 1, mapOf(
        "list" to signedIn { call, camera ->
            val files = camera.sdCardFiles.sortedByDescending { it.time }
            mapOf("total" to files.size, "files" to files.drop(call.param("offset").toInt()).take(call.param("limit").toInt()))
        },
        "delete" to signedIn { call, camera ->
            val names = Gson().fromJson(call.param("names"), Array<String>::class.java).toSet()
            camera.sdCardFiles.removeIf { it.name in names }
            null
        },
    )),
    NasApi("SYNO.BeeCam.Privilege", "entry.cgi", 1, 1, mapOf(
        "list" to signedIn { call, camera ->
            mapOf("users" to call.server.auth.accounts.keys.sorted().map { mapOf("name" to it, "has_access" to (it in camera.viewers)) })
        },
        "set" to signedIn { call, camera ->
            if (call.param("has_access").toBoolean()) camera.viewers += call.param("name") else camera.viewers -= call.param("name")
            null
        },
    )),
    NasApi("SYNO.BeeCam.Recording", "entry.cgi", 1, 1, mapOf(
        "get" to signedIn { _, camera -> camera.recording },
        "set" to signedIn { call, camera ->
            val recording = camera.recording
            fun given(name: String, value: (String) -> Any) = call.params[name]?.let { recording[name] = value(call.param(name)) }
            given("continuous_type") { it }
            given("detection_type") { it }
            given("retention_enable") { it.toBoolean() }
            given("retention_days") { it.toInt() }
            given("schedule") { it }
            null
        },
    )),
)
