/*
 * NAS stand-in (see NasServer.kt): SYNO.API.Info, the table of the APIs the stand-in serves.
 */
package com.zalvono.nas

/** query: query=all, or API names separated by commas; each with its path and versions. */
val infoApis = listOf(
    NasApi("SYNO.API.Info", "query.cgi", 1, 1, mapOf("query" to { call ->
        val names = call.param("query").split(',')
        call.server.apis.filter { "all" in names || it.name in names }.associate {
            it.name to mapOf("maxVersion" to it.maxVersion, "minVersion" to it.minVersion, "path" to it.path)
        }
    })),
)
