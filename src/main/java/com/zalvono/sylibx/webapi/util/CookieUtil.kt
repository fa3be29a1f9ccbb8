package com.zalvono.sylibx.webapi.util

import android.content.Context
import com.zalvono.sylibx.webapi.EncryptedSharedPrefsCookiePersistor
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object CookieUtil {
    private const val PREFIX = "cookie_"

    /**
     * One name per server and account. It names the connection's cookie store and its API table
     * cache.
     */
    fun getCookieName(url: HttpUrl, account: String, context: Context): String =
        "$PREFIX${url.scheme}_${url.host}_${url.port}_$account"

    /**
     * Clears the stored cookies of that server and account.
     */
    fun removeCookie(context: Context, url: String, account: String) {
        val httpUrl = url.toHttpUrlOrNull() ?: return
        EncryptedSharedPrefsCookiePersistor(context, getCookieName(httpUrl, account, context)).clear()
    }
}
