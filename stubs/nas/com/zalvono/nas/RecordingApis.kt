/*
 * NAS stand-in (see NasServer.kt): the recordings of the station's cameras (nas.station.recordings,
 * CameraApis.kt). SYNO.BeeCam.Recording list (camera_id; optional type: people, pets, vehicle or md;
 * optional from/to: epoch seconds, both included, of the recording's start; sort: asc or desc by start),
 * delete (id) and download (id: the recording's file, its length in seconds in the header X-Content-Duration,
 * as the player streams it; or the header X-SYNO-WEBAPI-DOWNLOAD-ERROR-CODE 408 when its file is missing).
 * All behind a logged-in session; an unknown recording is error 120 (a parameter not valid).
 */
package com.zalvono.nas

private fun NasCall.recording(): NasRecording =
    server.station.recordings.firstOrNull { it.id == param("id").toInt() } ?: throw NasError(120)

val recordingApis = listOf(
    NasApi("SYNO.BeeCam.Recording", "entry.cgi", 1, 1, mapOf(
        "list" to { call ->
            call.requireSession()
            val cameraId = call.param("camera_id").toInt()
            val type = call.optional("type")
            val from = call.optional("from")?.toLong() ?: Long.MIN_VALUE
            val to = call.optional("to")?.toLong() ?: Long.MAX_VALUE
            val found = call.server.station.recordings
                .filter { it.cameraId == cameraId && (type == null || it.type == type) && it.start in from..to }
                .sortedBy { it.start }
            mapOf("recordings" to (if (call.optional("sort") == "asc") found else found.reversed()).map {
                mapOf("id" to it.id, "camera_id" to it.cameraId, "type" to it.type, "start" to it.start, "end" to it.start + it.duration)
            })
        },
        "delete" to { call -> call.requireSession(); call.server.station.recordings.remove(call.recording()); null },
        "download" to { call ->
            call.requireSession()
            val recording = call.recording()
            if (recording.file != null) call.exchange.responseHeaders.add("X-Content-Duration", recording.duration.toString())
            recording.file?.let { NasDownload(it) } ?: NasDownload(ByteArray(0), 408)
        },
    )),
)
