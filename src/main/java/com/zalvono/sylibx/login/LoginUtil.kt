package com.zalvono.sylibx.login

import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import okhttp3.Cookie

internal object LoginUtil {
    private const val KEY_COOKIE_SSID = "_SSID"

    /**
     * The server's random string (rs) cookie, _SSID, that the login stored, rebuilt to be saved again
     * (secure on HTTPS) once the jar is cleared.
     */
    fun parseRsAndSaveCookie(persistor: CookiePersistor, isHttps: Boolean): Cookie {
        val cookie = persistor.loadAll().firstOrNull { it.name == KEY_COOKIE_SSID } ?: throw IllegalStateException("rs not found")
        return Cookie.Builder().name(cookie.name).value(cookie.value).domain(cookie.domain).path(cookie.path)
            .expiresAt(cookie.expiresAt).apply { if (isHttps) secure() }.build()
    }
}
