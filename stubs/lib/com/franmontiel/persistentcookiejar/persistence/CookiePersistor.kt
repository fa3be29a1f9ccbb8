/*
 * Stand-in for PersistentCookieJar's persistence types (see PersistentCookieJar.kt). SerializableCookie
 * writes a cookie as hex text of its domain and its Set-Cookie form.
 */
package com.franmontiel.persistentcookiejar.persistence

import okhttp3.Cookie
import okhttp3.HttpUrl

interface CookiePersistor {
    fun loadAll(): List<Cookie>

    fun saveAll(cookies: Collection<Cookie>)

    fun removeAll(cookies: Collection<Cookie>)

    fun clear()
}

class SerializableCookie {
    fun encode(cookie: Cookie): String =
        (cookie.domain + "\n" + cookie.toString()).toByteArray().joinToString("") { "%02x".format(it) }

    fun decode(encoded: String): Cookie? {
        val text = String(encoded.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        val domain = text.substringBefore('\n')
        val url = HttpUrl.Builder().scheme("https").host(domain).build()
        return Cookie.parse(url, text.substringAfter('\n'))
    }
}
