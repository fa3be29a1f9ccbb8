package com.zalvono.sylibx.syapi.webapi.data

import com.zalvono.sylibx.login.util.SynoLoginUtil
import java.net.URL

/**
 * Where a connection goes: the address the user typed, whether with HTTPS, and the base URL picked
 * for it (null until one is picked among the possible ones).
 */
class ConnectData(val inputAddress: String?, private val useHttps: Boolean, var url: URL?) {

    fun useHTTPS(): Boolean = useHttps

    /** The base URLs the typed address may stand for, as the login probes them, without a trailing slash. */
    fun getPossibleUrlList(): List<URL> =
        SynoLoginUtil.getPossibleUrlList(null, inputAddress.orEmpty(), useHttps).map { URL(it.protocol, it.host, it.port, it.path.removeSuffix("/")) }
}
