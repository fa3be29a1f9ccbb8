/*
 * The NAS stand-in: a small web API server on 127.0.0.1 (plain JDK HttpServer) that answers what the app
 * asks a NAS: webman/pingpong.cgi, and webapi/<path> calls with api=, method=, version= (from the query and
 * a form body) out of its own table of APIs. Each area adds its APIs in its own file (a List<NasApi>) and
 * one register(...) line below. Answers: {"success":true,"data":...} or {"success":false,"error":{"code":N}}.
 * Tests start it in-process on port 0; the start command on -Dnas.port (default 5000). Run alone:
 * main(port).
 */
package com.zalvono.nas

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/** One API: its name, the CGI path it is served at, its versions and its methods. */
class NasApi(
    val name: String,
    val path: String,
    val minVersion: Int,
    val maxVersion: Int,
    val methods: Map<String, (NasCall) -> Any?> = emptyMap(),
)

/** A method's answer sent as it is (a script or text), not as JSON. */
class NasText(val text: String)

/** Ends a call with {"success":false,"error":{"code":code}}. */
class NasError(val code: Int) : Exception("error $code")

/** A call of a method: its version and parameters; the server gives access to the APIs and state. */
class NasCall(val server: NasServer, val version: Int, val params: Map<String, String>, val exchange: HttpExchange) {
    /** A required parameter (error 114 if missing); a value in double quotes is a JSON string. */
    fun param(name: String): String {
        val value = params[name] ?: throw NasError(114)
        return if (value.length >= 2 && value.startsWith('"') && value.endsWith('"')) Gson().fromJson(value, String::class.java) else value
    }
}

class NasServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val table = LinkedHashMap<String, NasApi>()
    val apis: Collection<NasApi> get() = table.values
    val port: Int get() = http.address.port
    val address: String get() = "127.0.0.1:$port"
    /** Sign-in state (AuthApis.kt). */
    val auth = NasAuth()
    /** While true the station answers no web API call (HTTP 503), as if it were out of reach. */
    @Volatile var unreachable = false

    init {
        register(infoApis) // SYNO.API.Info (InfoApis.kt)
        register(authApis) // sign-in (AuthApis.kt)
        register(syapiApis) // compound, push notification settings, files (SyapiApis.kt)
        register(recordingApis) // recordings of the cameras (RecordingApis.kt)
        register(cameraApis) // cameras (CameraApis.kt)
        register(switchAccountApis) // session data with the host name (SwitchAccountApis.kt)
        register(cameraSettingsApis) // SD card, sharing, recording of each camera (CameraSettingsApis.kt)
        register(eventApis) // events of the cameras (EventApis.kt)
        http.createContext("/webman/authorize.cgi") { auth.authorizePage(it) }
        http.createContext("/webman/pingpong.cgi") { answer(it, mapOf("success" to true)) }
        http.createContext("/webapi/") { exchange ->
            if (unreachable) return@createContext exchange.sendResponseHeaders(503, -1).also { exchange.close() }
            answer(exchange, try {
                val data = call(exchange)
                if (data is NasDownload) return@createContext data.send(exchange)
                if (data is NasText) data else mapOf("success" to true, "data" to data)
            } catch (e: NasError) {
                mapOf("success" to false, "error" to mapOf("code" to e.code))
            })
        }
    }

    /** Adds the APIs; the methods of an API that two files serve are joined. */
    fun register(apis: List<NasApi>) = apis.forEach { api ->
        table[api.name] = table[api.name]?.let { NasApi(api.name, api.path, api.minVersion, api.maxVersion, it.methods + api.methods) } ?: api
    }

    fun start(): NasServer = apply { http.start() }

    fun stop() = http.stop(0)

    /** 102: no such API (or not at this path), 103: no such method, 104: version not supported. */
    private fun call(exchange: HttpExchange): Any? {
        val params = auth.decrypt(parse(exchange.requestURI.rawQuery) + formOf(exchange))
        val api = table[params["api"]]?.takeIf { exchange.requestURI.path == "/webapi/${it.path}" } ?: throw NasError(102)
        val method = api.methods[params["method"]] ?: throw NasError(103)
        val version = params["version"]?.toIntOrNull()?.takeIf { it in api.minVersion..api.maxVersion } ?: throw NasError(104)
        return method(NasCall(this, version, params, exchange))
    }

    companion object {
        /** A query or form as its parameters. */
        fun parse(form: String?): Map<String, String> =
            form.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
    }

    private fun answer(exchange: HttpExchange, json: Any) {
        val body = (if (json is NasText) json.text else Gson().toJson(json)).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (json is NasText) "text/plain; charset=utf-8" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

fun main(args: Array<String>) {
    val port = (args.firstOrNull() ?: System.getProperty("nas.port") ?: "5000").toInt()
    println("nas: listening on " + NasServer(port).start().address)
}
