package com.zalvono.sylibx.webapi.extension

import okhttp3.Cookie

/**
 * The same cookie for another host. A host-only cookie stays host-only.
 */
fun Cookie.copy(domain: String): Cookie = Cookie.Builder().also {
    it.name(name).value(value).path(path)
    if (hostOnly) it.hostOnlyDomain(domain) else it.domain(domain)
    if (persistent) it.expiresAt(expiresAt)
    if (secure) it.secure()
    if (httpOnly) it.httpOnly()
}.build()
