package com.zalvono.sylibx.syhttp3.relay.utils

import com.zalvono.sylibx.syhttp3.events.RelayEvent
import com.zalvono.sylibx.syhttp3.events.RelayEventManager
import com.zalvono.sylibx.syhttp3.relay.RelayRecord
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import java.io.IOException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The relay side of the client. An address that is not a QuickConnect ID is reached directly, so it
 * resolves to itself; each request records how its server was reached and sends the relay events.
 */
object RelayUtil {
    private val records = ConcurrentHashMap<RelayRecordKey, RelayRecord>()
    private val QUICK_CONNECT_ID = Regex("[A-Za-z][A-Za-z0-9-]*")
    private val IPV4 = Regex("[0-9.]+")

    /** A QuickConnect ID is a single name, not a host name or an IP address. */
    @JvmStatic
    fun isQuickConnectId(host: String?): Boolean =
        host != null && host != "localhost" && QUICK_CONNECT_ID.matches(host)

    @JvmStatic
    fun getRealURL(url: URL, useHttps: Boolean): URL = url

    @JvmStatic
    fun getRealURL(url: String, useHttps: Boolean): String = url

    @JvmStatic
    fun getConnectivity(key: RelayRecordKey): Int = records[key]?.connectivity ?: 0

    @JvmStatic
    fun clearRelayRecord(key: RelayRecordKey) {
        if (records.remove(key) != null) RelayEventManager.send(RelayEvent.Record.Deleted(key.serverId))
    }

    /** A direct address is an IP address or a host name (FQDN). */
    private fun directConnectivity(host: String) = if (IPV4.matches(host) || host.contains(':')) 1 else 4

    /** The first interceptor of every SyHttpClient. */
    @JvmStatic
    fun proceed(chain: Interceptor.Chain): Response {
        val url = chain.request().url
        val key = RelayRecordKey.getInstance(url.host, url.isHttps)
        val response = try {
            chain.proceed(chain.request())
        } catch (e: IOException) {
            RelayEventManager.send(RelayEvent.Interceptor.RequestProceed(key.serverId, false, records[key]))
            throw e
        }
        val record = RelayRecord(key, directConnectivity(url.host))
        if (records.put(key, record) != record) RelayEventManager.send(RelayEvent.Record.Updated(record))
        RelayEventManager.send(RelayEvent.Interceptor.RequestProceed(key.serverId, true, record))
        return response
    }
}
