/*
 * NAS stand-in (see NasServer.kt): the events of the station's cameras, what their detection recorded
 * (PEOPLE, PETS, VEHICLE, MOTION). An event has an id (counted per type, so id and type name it), a type,
 * a time (epoch seconds), its camera, a favourite flag and a video some seconds long; the station keeps
 * them (`nas.station.events`, which a test reads and changes). APIs, all behind a logged-in session:
 * SYNO.BeeCam.Event list (newest first, offset/limit, filtered by camera_id, from..to and type; with the
 * total), favorite (favorite=true/false), delete, and stream: the event's video (bytes, its length in
 * seconds in the X-Content-Duration header).
 */
package com.zalvono.nas

import java.util.Random

class NasEvent(val id: Long, val type: String, val time: Long, val cameraId: Int, var favorite: Boolean = false, val seconds: Int = 10)

/**
 * Eight events a camera, one every five hours back from [now] (each camera some minutes apart), the
 * types in turn (each camera gets every type) and the videos 5 to 20 seconds long.
 */
fun sampleEvents(cameraIds: Collection<Int>, now: Long = System.currentTimeMillis() / 1000): List<NasEvent> {
    val types = listOf("PEOPLE", "PETS", "VEHICLE", "MOTION")
    val counts = HashMap<String, Long>()
    return cameraIds.flatMap { camera -> (0 until 8).map { camera to now - it * 5 * 3600L - camera * 600L } }
        .sortedBy { it.second }
        .mapIndexed { i, (camera, time) ->
            val type = types[(i + i / cameraIds.size) % types.size]
            NasEvent(counts.merge(type, 1L, Long::plus)!!, type, time, camera, seconds = 5 + i % 4 * 5)
        }
}

/** The event the call names by id and type; error 120 (a parameter not valid) when the station has none. */
private fun NasCall.event(): NasEvent =
    server.station.events.firstOrNull { it.id == param("id").toLong() && it.type == param("type") } ?: throw NasError(120)

private fun NasCall.matches(event: NasEvent) =
    optional("camera_id")?.let { event.cameraId == it.toInt() } != false &&
        optional("from")?.let { event.time >= it.toLong() } != false &&
        optional("to")?.let { event.time <= it.toLong() } != false &&
        optional("type")?.let { event.type == it } != false

val eventApis = listOf(
    NasApi("SYNO.BeeCam.Event", "entry.cgi", 1, 1, mapOf(
        "list" to { call ->
            call.requireSession()
            val found = call.server.station.events.filter { call.matches(it) }.sortedByDescending { it.time }
            val offset = call.optional("offset")?.toInt() ?: 0
            val limit = call.optional("limit")?.toInt() ?: found.size
            mapOf("total" to found.size, "events" to found.drop(offset).take(limit).map {
                mapOf("id" to it.id, "type" to it.type, "time" to it.time, "camera_id" to it.cameraId, "favorite" to it.favorite)
            })
        },
        "favorite" to { call -> call.requireSession(); call.event().favorite = call.param("favorite").toBoolean(); null },
        "delete" to { call -> call.requireSession(); call.server.station.events.remove(call.event()); null },
        "stream" to { call ->
            call.requireSession()
            val event = call.event()
            call.exchange.responseHeaders.add("X-Content-Duration", event.seconds.toString())
            NasDownload(ByteArray(event.seconds * 1000).also { Random(event.time).nextBytes(it) })
        },
    )),
)
