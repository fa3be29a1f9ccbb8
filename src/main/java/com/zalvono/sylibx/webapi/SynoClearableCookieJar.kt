package com.zalvono.sylibx.webapi

import com.franmontiel.persistentcookiejar.ClearableCookieJar
import java.net.CookieHandler
import java.net.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.JavaNetCookieJar

/**
 * Lets OkHttp use the cookies of a java.net CookieHandler, such as a SyHttpClient's. clear() empties
 * the handler's store when it is a CookieManager.
 */
class SynoClearableCookieJar(private val cookieHandler: CookieHandler) : ClearableCookieJar {
    private val cookieJar: CookieJar = JavaNetCookieJar(cookieHandler)

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = cookieJar.saveFromResponse(url, cookies)

    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookieJar.loadForRequest(url)

    override fun clear() {
        (cookieHandler as? CookieManager)?.cookieStore?.removeAll()
    }
}
