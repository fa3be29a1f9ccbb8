/*
 * NAS stand-in (see NasServer.kt): what the request works library (syapi) asks besides sign-in.
 * SYNO.Entry.Request request: a compound of requests answered in order, each with its api, method,
 * version and success, and its data or error; with stop_when_error (not in mode=parallel) the
 * requests after a failure answer 112. SYNO.Personal.Notification.Mobile pair/update/stat/pull/unpair
 * (the pairings of each account's packages and push targets), .Settings get/set (each account's
 * settings of a package) and .Token get (each account's token). Files, sent through the works'
 * transport: SYNO.FileStation.Upload upload (a multipart form, read by formOf) and
 * SYNO.FileStation.Download download (the bytes from "Range: bytes=N-" on, or the header
 * X-SYNO-WEBAPI-DOWNLOAD-ERROR-CODE 408 for a missing file). All but the compound need a session.
 */
package com.zalvono.nas

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/** The stand-in's state of these APIs; a test may read and change it. */
class NasSyapi {
    /** "account|package|target_id" to the paired phone's name, app_version, os_version, allow_multiuser, sns_event_category. */
    val pairings = ConcurrentHashMap<String, Map<String, Any?>>()
    /** "account|package" to its settings (mobile_enable, desktop_enable, email_enable, email_provider, email_recipient). */
    val settings = ConcurrentHashMap<String, Map<String, Any?>>()
    val tokens = ConcurrentHashMap<String, String>()
    /** Files by path. */
    val files = ConcurrentHashMap<String, ByteArray>()
}

private val syapiStates = WeakHashMap<NasServer, NasSyapi>()

val NasServer.syapi: NasSyapi get() = synchronized(syapiStates) { syapiStates.getOrPut(this) { NasSyapi() } }

/** A method's answer that is a file (a download), sent as it is rather than as JSON. */
class NasDownload(private val bytes: ByteArray, private val errorCode: Int? = null) {
    fun send(exchange: HttpExchange) {
        errorCode?.let { exchange.responseHeaders.add("X-SYNO-WEBAPI-DOWNLOAD-ERROR-CODE", it.toString()) }
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** The form of a call's body: URL-encoded, or multipart, whose files (part name to file name and bytes) become the exchange's attribute "files". */
fun formOf(exchange: HttpExchange): Map<String, String> {
    val body = exchange.requestBody.readBytes()
    val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("multipart/form-data; boundary=", "")
    if (boundary.isEmpty()) return NasServer.parse(body.toString(Charsets.UTF_8))
    val files = HashMap<String, Pair<String, ByteArray>>()
    val form = HashMap<String, String>()
    for (part in String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1)) {
        val head = part.substringBefore("\r\n\r\n")
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val name = head.substringAfter("name=\"").substringBefore('"')
        if ("filename=\"" in head) files[name] = head.substringAfter("filename=\"").substringBefore('"') to content else form[name] = content.toString(Charsets.UTF_8)
    }
    exchange.setAttribute("files", files)
    return form
}

/** One request of a compound, as if it came alone on the same exchange (its session included). */
private fun NasCall.subCall(request: JsonObject): Any? {
    val api = server.apis.firstOrNull { it.name == request["api"]?.asString } ?: throw NasError(102)
    val method = api.methods[request["method"]?.asString] ?: throw NasError(103)
    val version = request["version"]?.asInt?.takeIf { it in api.minVersion..api.maxVersion } ?: throw NasError(104)
    return method(NasCall(server, version, request.entrySet().associate { it.key to it.value.toString() }, exchange))
}

private fun NasCall.pairing() = "${requireSession()}|${param("package")}|${param("target_id")}"

private fun NasCall.phone() = mapOf("name" to param("name"), "app_version" to param("app_version"), "os_version" to param("os_version"),
    "allow_multiuser" to (optional("allow_multiuser") == "true"), "sns_event_category" to optional("sns_event_category"))

private fun NasCall.requirePairing() = pairing().also { if (!server.syapi.pairings.containsKey(it)) throw NasError(120) }

val syapiApis = listOf(
    NasApi("SYNO.Entry.Request", "entry.cgi", 1, 1, mapOf("request" to { call ->
        val stopWhenError = call.optional("stop_when_error") == "true" && call.optional("mode") != "parallel"
        var hasFail = false
        val result = JsonParser.parseString(call.param("compound")).asJsonArray.map { element ->
            val request = element.asJsonObject
            val head = mapOf("api" to request["api"]?.asString, "method" to request["method"]?.asString, "version" to request["version"]?.asInt)
            try {
                if (stopWhenError && hasFail) throw NasError(112)
                head + mapOf("success" to true, "data" to call.subCall(request))
            } catch (e: NasError) {
                hasFail = hasFail || e.code != 112
                head + mapOf("success" to false, "error" to mapOf("code" to e.code))
            }
        }
        mapOf("has_fail" to hasFail, "result" to result)
    })),
    NasApi("SYNO.Personal.Notification.Mobile", "entry.cgi", 1, 3, mapOf(
        "pair" to { call -> call.server.syapi.pairings[call.pairing()] = call.phone(); null },
        "update" to { call -> call.server.syapi.pairings[call.requirePairing()] = call.phone(); null },
        "stat" to { call -> mapOf("paired" to call.server.syapi.pairings.containsKey(call.pairing())) },
        "pull" to { call -> call.requirePairing(); null },
        "unpair" to { call -> call.server.syapi.pairings.remove(call.pairing()); null },
    )),
    NasApi("SYNO.Personal.Notification.Settings", "entry.cgi", 1, 1, mapOf(
        "get" to { call ->
            call.server.syapi.settings["${call.requireSession()}|${call.param("package")}"]
                ?: mapOf("mobile_enable" to false, "desktop_enable" to false, "email_enable" to false)
        },
        "set" to { call ->
            val keys = listOf("mobile_enable", "desktop_enable", "email_enable")
            call.server.syapi.settings["${call.requireSession()}|${call.param("package")}"] = keys.associateWith { call.param(it) == "true" } +
                listOf("email_provider", "email_recipient").associateWith { call.optional(it) }
            null
        },
    )),
    NasApi("SYNO.Personal.Notification.Token", "entry.cgi", 1, 1, mapOf("get" to { call ->
        mapOf("token" to call.server.syapi.tokens.getOrPut(call.requireSession()) { UUID.randomUUID().toString() })
    })),
    NasApi("SYNO.FileStation.Upload", "entry.cgi", 1, 2, mapOf("upload" to { call ->
        call.requireSession()
        @Suppress("UNCHECKED_CAST")
        val files = call.exchange.getAttribute("files") as? Map<String, Pair<String, ByteArray>> ?: throw NasError(114)
        files.values.forEach { (name, bytes) -> call.server.syapi.files["${call.param("path")}/$name"] = bytes }
        null
    })),
    NasApi("SYNO.FileStation.Download", "entry.cgi", 1, 2, mapOf("download" to { call ->
        call.requireSession()
        val bytes = call.server.syapi.files[call.param("path")]
        val from = call.exchange.requestHeaders.getFirst("Range")?.substringAfter("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
        if (bytes == null) NasDownload(ByteArray(0), 408) else NasDownload(bytes.copyOfRange(minOf(from, bytes.size), bytes.size))
    })),
)
