/*
 * NAS stand-in (see NasServer.kt): SYNO.Core.Desktop.SessionData getjs_mobile, the station's session
 * data as a script, asked without a session; the all-connections screen reads the host name from it.
 */
package com.zalvono.nas

import java.util.Collections
import java.util.WeakHashMap

private val hostnames = Collections.synchronizedMap(WeakHashMap<NasServer, String>())

/** The station's host name ("BeeStation" unless set). */
var NasServer.hostname: String
    get() = hostnames[this] ?: "BeeStation"
    set(value) {
        hostnames[this] = value
    }

val switchAccountApis = listOf(
    NasApi("SYNO.Core.Desktop.SessionData", "entry.cgi", 1, 1, mapOf("getjs_mobile" to { call ->
        NasText("SYNO.SDS.Session = {\n   \"hostname\" : \"${call.server.hostname}\",\n   \"port\" : ${call.server.port}\n};\n")
    })),
)
