package com.zalvono.sylibx.login.codeauth

import android.net.Uri
import androidx.core.net.toUri
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * What a web login needs: the server (the address as typed, the base URL, the real URL its login page
 * is at), the app's client id, redirect URI and session name, the account to suggest on the page
 * (qsAccount), the OTP page of the app's WebView and whether the server offers a rescue code. Kept
 * as plain fields so that the saved state round-trips through Gson.
 */
class CodeAuthConfig(
    val address: String,
    baseUrl: HttpUrl,
    realUrl: HttpUrl,
    authClientId: String,
    val redirectUri: String,
    sessionName: String,
    val qsAccount: String,
    otpUrl: String?,
    val supportRescueCode: Boolean,
) {
    private val baseUrlText: String = baseUrl.toString()
    private val realUrlText: String = realUrl.toString()
    val clientId: String = authClientId
    val session: String = sessionName
    val otpUrl: String? = otpUrl

    val baseUrl: HttpUrl get() = baseUrlText.toHttpUrl()

    /** The server's authorization page; the account to suggest and the rescue-code offer go in its query. */
    val endPointUri: Uri
        get() = realUrlText.toHttpUrl().newBuilder().addPathSegments(AUTHORIZE_PATH)
            .apply { if (qsAccount.isNotEmpty()) addQueryParameter("account", qsAccount) }
            .addQueryParameter("rescue_code", supportRescueCode.toString())
            .build().toString().toUri()

    private companion object {
        const val AUTHORIZE_PATH = "webman/authorize.cgi"
    }
}
