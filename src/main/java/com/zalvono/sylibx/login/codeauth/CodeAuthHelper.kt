/*
 * Runs an authorization-code login with a PKCE verifier through AppAuth, then exchanges the
 * returned code together with a Noise handshake message through AuthV7WebApi.
 * getRequestAuthorizationIntent opens either a custom tab or the app's own WebView activity, and
 * it stores the verifier that sendCodeAuthWebApi later requires. The verifier is the shared state:
 * getSavedState and createFromSavedState carry it, with the config, across a recreated process.
 * Callers request authorization first, then call codeAuth or codeAuthWithExistingNoise, and
 * finally destroy. resumeSession stands apart and reopens a session from stored NoiseData.
 */
package com.zalvono.sylibx.login.codeauth

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.activity.result.ActivityResultLauncher
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.util.AddressUtil
import com.zalvono.sylibx.login.util.CustomTabBrowserMatcher
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.interfaces.LogInterface
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import okhttp3.HttpUrl

/**
 * codeVerifier can be preset from saved state; otherwise it stays null until an authorization
 * intent is built.
 */
class CodeAuthHelper internal constructor(
    private val context: Context,
    val codeAuthConfig: CodeAuthConfig,
    private var codeVerifier: String? = null,
) : LogInterface {

    /**
     * Created at construction and held until destroy disposes it; it backs both the custom-tab
     * intent and its builder.
     */
    private val authService: AuthorizationService = createAuthorizationService(context)

    private var authRs: String? = null
    private var authCode: String? = null

    companion object {
        const val KEY_QUERY_PARAMETER_CODE = "code"
        const val KEY_QUERY_PARAMETER_REMOTE_KEY = "rs"
        const val REQUEST_CODE = 100
        const val ACTION_LOGIN_WEBVIEW = "com.zalvono.sylibx.login.WebView"
        const val KEY_OTP_URL = "otp_url"
        const val KEY_USER_INPUT_ADDRESS = "user_input_address"

        /**
         * parseAccountFromCode accepts only codes made of exactly this many dot-separated
         * segments.
         */
        private const val EXPECT_SEGMENT_SIZE = 3

        /**
         * Writes a Noise message from the stored keys and sends it with the account, session and
         * stored device id; a response that passes validate but has no data becomes
         * WEBAPI_EMPTY_DATA.
         */
        suspend fun resumeSession(
            connectionManager: ConnectionManager,
            noise: NoiseData,
            account: String,
            session: String,
        ): AuthV7WebApi.ResumeVo {
            val noiseHelper = NoiseHelper().init(noise)
            val did = noise.did
            val kkMessage = noiseHelper.write()
            val vo = AuthV7WebApi.resumeAsync(
                connectionManager = connectionManager,
                kkMessage = kkMessage,
                account = account,
                session = session,
                did = did,
            ).await()
            connectionManager.validate(vo)
            return vo.data ?: throw WebApiException(WebApiErrorCode.WEBAPI_EMPTY_DATA)
        }

        /**
         * Inverse of getSavedState: a null state, or any exception while parsing or constructing,
         * yields null rather than a half-restored helper.
         */
        internal fun createFromSavedState(context: Context, state: String?): CodeAuthHelper? {
            if (state == null) return null
            return try {
                val codeAuthSavedState = Gson().fromJson(state, CodeAuthSavedState::class.java)
                CodeAuthHelper(
                    context = context,
                    codeAuthConfig = codeAuthSavedState.codeAuthConfig,
                    codeVerifier = codeAuthSavedState.codeVerifier,
                )
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * The result comes back to the fragment under REQUEST_CODE; the foreground service is started
     * before the activity launches.
     */
    fun requestAuthorization(fragment: Fragment) {
        startAuthForegroundService()
        fragment.startActivityForResult(getRequestAuthorizationIntent(), REQUEST_CODE)
    }

    fun requestAuthorization(launcher: ActivityResultLauncher<Intent>) {
        startAuthForegroundService()
        launcher.launch(getRequestAuthorizationIntent())
    }

    /**
     * Starts only on API 35 and above, and only when the base URL's relay record reports the
     * connectivity value checked in isHolePunchUsed.
     */
    private fun startAuthForegroundService() {
        // for android 15, request authorization through hole punch runs with a foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (isHolePunchUsed(codeAuthConfig.baseUrl)) {
                val intent = Intent(context, AuthForegroundService::class.java)
                intent.action = AuthForegroundService.ACTION_START_FOREGROUND_SERVICE
                context.startForegroundService(intent)
            }
        }
    }

    /**
     * Uses the same two conditions as the start path, so a stop is sent only where a start could
     * have happened.
     */
    fun stopAuthForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (isHolePunchUsed(codeAuthConfig.baseUrl)) {
                val intent = Intent(context, AuthForegroundService::class.java)
                intent.action = AuthForegroundService.ACTION_STOP_FOREGROUND_SERVICE
                context.startService(intent) // stopping goes through startService, not startForegroundService
            }
        }
    }

    /**
     * The token endpoint is Uri.EMPTY; the code is exchanged later through AuthV7WebApi.authAsync,
     * not by AppAuth.
     */
    private fun getRequestAuthorizationIntent(): Intent {
        val config = AuthorizationServiceConfiguration(
            codeAuthConfig.endPointUri,
            Uri.EMPTY,
        )
        val authorizationRequest = AuthorizationRequest.Builder(
            config,
            codeAuthConfig.clientId,
            ResponseTypeValues.CODE,
            codeAuthConfig.redirectUri.toUri()
        ).build()
        // Each call replaces the verifier, so codeAuth must use the code from the latest request,
        // and getSavedState must run after this point to keep a matching pair.
        codeVerifier = authorizationRequest.codeVerifier

        val customTabsIntentAvailable: Boolean =
            CustomTabBrowserMatcher.isCustomTabsIntentAvailable(context)
        val loginWithWebView = SynoLoginUtil.isLoginWithWebView(context)
        val isIpAddress = AddressUtil.isIpAddress(codeAuthConfig.baseUrl.host)

        // Custom tabs unless WebView login is enabled and the host is an ip or custom tabs are unavailable
        var customTabsIntent: Intent? = null
        if (!(loginWithWebView && (isIpAddress || !customTabsIntentAvailable))) {
            try {
                customTabsIntent =
                    authService.getAuthorizationRequestIntent(
                        authorizationRequest,
                        getCustomTabsIntent(),
                    )
            } catch (e: ActivityNotFoundException) {
                // With no matching browser activity, control falls through to the WebView branch
                // below.
                customTabsIntent = null
            }
        }

        // Launch WebView
        if (customTabsIntent == null) {
            // Reached when custom tabs were skipped or failed; without WebView login no launch
            // path remains.
            if (!loginWithWebView) {
                // Neither custom tabs nor Webview for oauth use.
                throw ActivityNotFoundException("customTabsIntent is unavailable.")
            }
            val webviewAuthorizationRequestIntent =
                createWebViewAuthorizationRequestIntent(authorizationRequest)
            // Wrapping the WebView intent in AuthorizationManagementActivity lets its result
            // return through AppAuth's management activity, the same way a custom-tab result does.
            customTabsIntent = AuthorizationManagementActivity.createStartForResultIntent(
                context,
                authorizationRequest,
                webviewAuthorizationRequestIntent,
            )!!
        }
        return customTabsIntent
    }

    /**
     * setPackage keeps the intent inside this app; the data is the full authorization request URI,
     * and the extras add the OTP URL and the address the user typed.
     */
    private fun createWebViewAuthorizationRequestIntent(authRequest: AuthorizationRequest): Intent {
        val intent = Intent(ACTION_LOGIN_WEBVIEW)
        intent.setPackage(context.packageName)
        intent.data = authRequest.toUri()
        intent.putExtra(KEY_OTP_URL, codeAuthConfig.otpUrl)
        intent.putExtra(KEY_USER_INPUT_ADDRESS, codeAuthConfig.address)
        return intent
    }

    /**
     * Built through authService so the tab uses the browser chosen by CustomTabBrowserMatcher,
     * with the endpoint passed as a likely URI.
     */
    private fun getCustomTabsIntent(): CustomTabsIntent {
        val builder = authService.createCustomTabsIntentBuilder(codeAuthConfig.endPointUri)
        builder.setShowTitle(true)
        return builder.build()
    }

    /** The web login's redirect: the server's random string and the code, kept for the login that goes on. */
    fun setAuthCode(rs: String, code: String) {
        authRs = rs
        authCode = code
    }

    /**
     * Releases the AuthorizationService; no further intents should be built afterwards.
     */
    fun destroy() {
        authService.dispose()
    }

    /**
     * Starts a new Noise handshake from the server's rs string and sends no device id, so new keys
     * and a new device id come back.
     */
    suspend fun codeAuth(
        connectionManager: ConnectionManager,
        code: String,
        rs: String,
    ): Pair<AuthVo, NoiseData> {
        val noiseHelper = NoiseHelper()
            .init(rs)
        return doCodeAuth(
            connectionManager = connectionManager,
            noiseHelper = noiseHelper,
            code = code,
            rs = rs,
            did = null,
        )
    }

    /**
     * Reuses the stored keys, rs and device id instead of starting from rs alone.
     */
    suspend fun codeAuthWithExistingNoise(
        connectionManager: ConnectionManager,
        code: String,
        noise: NoiseData,
    ): Pair<AuthVo, NoiseData> {
        val noiseHelper = NoiseHelper()
            .init(noise, true)
        return doCodeAuth(
            connectionManager = connectionManager,
            noiseHelper = noiseHelper,
            code = code,
            rs = noise.rs,
            did = noise.did,
        )
    }

    /**
     * Writes the handshake message, sends it with the code and requires an ikMessage in the reply;
     * the returned NoiseData holds the helper's keys, the given rs and the reply's deviceId, or ""
     * when that is absent.
     */
    private suspend fun doCodeAuth(
        connectionManager: ConnectionManager,
        noiseHelper: NoiseHelper,
        code: String,
        rs: String,
        did: String?,
    ): Pair<AuthVo, NoiseData> {
        val ikMessage = noiseHelper.write()
        val vo = sendCodeAuthWebApi(
            connectionManager = connectionManager,
            code = code,
            ikMessage = ikMessage,
            did = did,
        )

        if (vo.ikMessage == null) throw NullPointerException("ikMessage is null")
        return Pair(vo.toAuthVo(), getNoiseData(noiseHelper, rs, vo.deviceId.orEmpty()))
    }

    private suspend fun sendCodeAuthWebApi(
        connectionManager: ConnectionManager,
        code: String,
        ikMessage: String,
        did: String?,
    ): AuthV7WebApi.AuthV7Vo {
        // Fails when no authorization request has run in this helper and none was restored from
        // saved state.
        val codeVerifier = codeVerifier ?: throw IllegalArgumentException("No verifier")

        val vo = AuthV7WebApi.authAsync(
            connectionManager,
            code,
            codeVerifier,
            ikMessage,
            codeAuthConfig.session,
            did,
        ).await()
        // The response passes validate before its data is read, and missing data raises
        // WEBAPI_EMPTY_DATA.
        connectionManager.validate(vo)
        return vo.data ?: throw WebApiException(WebApiErrorCode.WEBAPI_EMPTY_DATA)
    }

    /**
     * @suppress
     */
    suspend fun testSendCodeAuthWebApi(
        connectionManager: ConnectionManager,
        code: String,
        ikMessage: String,
    ): AuthV7WebApi.AuthV7Vo {
        // Always sends without a device id and uses the same verifier check as the real flow.
        return sendCodeAuthWebApi(
            connectionManager = connectionManager,
            code = code,
            ikMessage = ikMessage,
            did = null,
        )
    }

    /**
     * Called from the field initializer, so it receives the constructor's context.
     */
    private fun createAuthorizationService(context: Context): AuthorizationService {
        val builder = AppAuthConfiguration.Builder()
        builder.setBrowserMatcher(CustomTabBrowserMatcher(context = context))
        return AuthorizationService(context, builder.build())
    }

    /**
     * @suppress
     * parse sub as account
     */
    fun parseAccountFromCode(code: String): String? {
        // For "h.p.s", segment "p" is decoded as URL-safe Base64, parsed as JSON into AuthCodeVo,
        // and its sub is returned; "h.p" returns null at once.
        val segments = code.split(".")

        if (segments.size != EXPECT_SEGMENT_SIZE) return null

        return try {
            val data = segments[1]
            val bytes = Base64.decode(data, Base64.URL_SAFE or Base64.NO_WRAP)
            // Decoding or JSON errors are caught below and yield null after the stack trace is
            // printed.
            val payload = String(bytes)
            Gson().fromJson(payload, AuthCodeVo::class.java).sub
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Holds only the config and the verifier; authRs and authCode are not kept.
     */
    internal fun getSavedState(): String {
        return Gson().toJson(
            CodeAuthSavedState(
                codeAuthConfig = codeAuthConfig,
                codeVerifier = codeVerifier,
            ),
        )
    }

    /**
     * The relay record is keyed by the URL's host and HTTPS flag.
     */
    private fun isHolePunchUsed(url: HttpUrl): Boolean {
        // connectivity 6 is hole punch
        return RelayUtil.getConnectivity(RelayRecordKey.getInstance(url.host, url.isHttps)) == 6
    }

    /**
     * Packs the helper's key pair as strings with rs and did, the inputs that resumeSession and
     * codeAuthWithExistingNoise later take.
     */
    private fun getNoiseData(noiseHelper: NoiseHelper, rs: String, did: String): NoiseData {
        val publicKeyString = noiseHelper.publicKeyString
        val privateKeyString = noiseHelper.privateKeyString
        return NoiseData(publicKeyString, privateKeyString, rs, did)
    }

    /**
     * Only sub is read in this class; when absent from the payload, exp and iat stay 0 and the
     * strings stay null.
     */
    data class AuthCodeVo(
        var aud: String? = null,
        var challenge: String? = null,
        var exp: Int = 0,
        var iat: Int = 0,
        var iss: String? = null,
        var sub: String? = null,
    )

    /**
     * Serialized by Gson in getSavedState and read back in createFromSavedState.
     */
    private data class CodeAuthSavedState(
        val codeAuthConfig: CodeAuthConfig,
        val codeVerifier: String?,
    )
}
