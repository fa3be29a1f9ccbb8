package com.zalvono.sylibx.switchaccount.core.manager.other.model

import com.zalvono.sylibx.login.model.AuthVo
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * The session of a saved account: the address logged in to, the address really reached, the cookies
 * the station set (the session id is the cookie "id") and the login's AuthVo.
 */
class CookieData(
    val originUrl: HttpUrl,
    val realUrl: HttpUrl,
    val cookies: MutableList<Cookie>,
    val authVo: AuthVo,
) {
    val IDCookie: Cookie? get() = cookies.firstOrNull { it.name == ID_COOKIE_NAME }

    /** No session id, or it has expired. */
    val isCookiesInValid: Boolean get() = IDCookie.let { it == null || it.expiresAt < System.currentTimeMillis() }

    fun clone() = CookieData(originUrl, realUrl, cookies.toMutableList(), authVo)

    companion object {
        private const val ID_COOKIE_NAME = "id"
    }
}
