/*
 * Stand-in for PersistentCookieJar's cookie cache (see PersistentCookieJar.kt): a cookie replaces the one
 * with the same name, domain and path.
 */
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

class SetCookieCache : Iterable<Cookie> {
    private val cookies = LinkedHashMap<String, Cookie>()

    private val Cookie.key get() = "$domain|$path|$name"

    fun addAll(newCookies: Collection<Cookie>) = newCookies.forEach { cookies[it.key] = it }

    fun removeExpired(now: Long): List<Cookie> =
        cookies.values.filter { it.expiresAt < now }.onEach { cookies.remove(it.key) }

    fun clear() = cookies.clear()

    override fun iterator(): Iterator<Cookie> = cookies.values.toList().iterator()
}
