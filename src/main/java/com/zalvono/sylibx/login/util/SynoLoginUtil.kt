package com.zalvono.sylibx.login.util

import android.content.Context
import android.os.Build
import com.zalvono.sylibx.login.R
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import java.net.URL
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The login's settings, read from the app's configuration (res/values/strings_login.xml), and the
 * addresses a typed server address stands for.
 */
object SynoLoginUtil {
    private const val DSM_HTTPS_PORT = 5001
    private const val DSM_HTTP_PORT = 5000
    private val EXPLICIT_PORT = Regex(".*:\\d+")

    /** The URI the NAS login page redirects to after a web login (caught by AppAuth's receiver). */
    @JvmStatic
    fun getRedirectUri(context: Context): String? = context.getString(R.string.login_redirect_uri)

    /**
     * The base URLs to probe for a typed address ("host", "host:port", "http(s)://host[:port][/path]"):
     * the one URL when a port is given, else the DSM port and then the standard port of the scheme.
     * A scheme in the address wins over isHttps. Empty when the address is no host.
     */
    @JvmStatic
    fun getPossibleUrlList(context: Context?, userInputAddress: String, isHttps: Boolean): List<URL> {
        val text = userInputAddress.trim()
        val withScheme = if (text.contains("://")) text else (if (isHttps) "https://" else "http://") + text
        val url = withScheme.toHttpUrlOrNull() ?: return emptyList()
        val path = url.encodedPath.let { if (it.endsWith("/")) it else "$it/" }
        val ports = if (EXPLICIT_PORT.matches(withScheme.substringAfter("://").substringBefore('/'))) {
            listOf(url.port)
        } else if (url.isHttps) {
            listOf(getCustomDefaultHttpsPort(context) ?: DSM_HTTPS_PORT, 443)
        } else {
            listOf(getCustomDefaultHttpPort(context) ?: DSM_HTTP_PORT, 80)
        }
        return ports.distinct().map { URL(url.scheme, url.host, it, path) }
    }

    /** A default HTTPS port of the app's servers other than the DSM one; this app has none. */
    @JvmStatic
    fun getCustomDefaultHttpsPort(context: Context?): Int? = null

    /** A default HTTP port of the app's servers other than the DSM one; this app has none. */
    @JvmStatic
    fun getCustomDefaultHttpPort(context: Context?): Int? = null

    /** The address the server is really reached at (a QuickConnect ID resolves through the relay). */
    @JvmStatic
    fun parseRealUrl(baseUrl: HttpUrl): HttpUrl =
        RelayUtil.getRealURL(baseUrl.toString(), baseUrl.isHttps).toHttpUrlOrNull() ?: baseUrl

    /** The session name the server keeps this app's logins under ("finder" only for a first-time installer). */
    @JvmStatic
    fun getAuthSessionName(context: Context): String = context.getString(R.string.login_auth_session_name)

    /** The name a trusted device is listed under on the server. */
    @JvmStatic
    fun getAuthDeviceName(context: Context): String = Build.MODEL

    /** The client id of the web login's authorization request. */
    @JvmStatic
    fun getAuthClientId(context: Context): String = context.getString(R.string.login_auth_client_id)

    @JvmStatic
    fun isSupportBeeStation(context: Context): Boolean = context.resources.getBoolean(R.bool.login_support_bee_station)

    @JvmStatic
    fun isSupportSuggestConn(context: Context): Boolean = context.resources.getBoolean(R.bool.login_support_suggest_conn)

    /** Whether every request of a resumable session carries the Noise handshake hash (AuthResumeInterceptor). */
    @JvmStatic
    fun isSupportSynoHash(context: Context): Boolean = context.resources.getBoolean(R.bool.login_support_syno_hash)

    /** Whether the web login may fall back to the app's own WebView page (action com.zalvono.sylibx.login.WebView). */
    @JvmStatic
    fun isLoginWithWebView(context: Context): Boolean = context.resources.getBoolean(R.bool.login_with_webview)
}
