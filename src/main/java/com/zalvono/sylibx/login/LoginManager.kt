/*
 * Runs a login against a server's web API. It probes candidate URLs for a reachable base URL and
 * its API list, builds a ConnectionManager and WebApiLoginManager over an encrypted persistent
 * cookie jar, then authenticates by password or Noise data and reports through optional handler
 * callbacks. Work runs in coroutines launched in the supplied scope, and failures are funneled
 * into onLoginFail, which tells cancellation apart from real errors. Order matters: doQueryAll
 * must set webApiLoginManager before auth runs, and checkSupportWebLogin must create
 * codeAuthHelper before launchWebLogin or doCodeAuth can use it. Companion state is process-wide
 * and shared by every instance.
 */
package com.zalvono.sylibx.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import com.franmontiel.persistentcookiejar.ClearableCookieJar
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import com.zalvono.sylibx.apivo.vo.ApiInfoVo
import com.zalvono.sylibx.login.api.AuthRedirectUriApi
import com.zalvono.sylibx.login.api.AuthTypeApi
import com.zalvono.sylibx.login.api.SuggestConnWebApi
import com.zalvono.sylibx.login.codeauth.CodeAuthConfig
import com.zalvono.sylibx.login.codeauth.CodeAuthHelper
import com.zalvono.sylibx.login.codeauth.NoiseData
import com.zalvono.sylibx.login.interfaces.AmfaRegisterable
import com.zalvono.sylibx.login.interfaces.LoginHandler
import com.zalvono.sylibx.login.interfaces.Loginable
import com.zalvono.sylibx.login.interfaces.LogoutHandler
import com.zalvono.sylibx.login.interfaces.Logoutable
import com.zalvono.sylibx.login.interfaces.WebLoginHandler
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.ConnectionInfoProvider
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.throwable.BeeNotSupportException
import com.zalvono.sylibx.login.throwable.LoginRevokedException
import com.zalvono.sylibx.login.util.AddressUtil
import com.zalvono.sylibx.login.util.ObjectProvider
import com.zalvono.sylibx.login.util.QueryAllUtil
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.EncryptedSharedPrefsCookiePersistor
import com.zalvono.sylibx.webapi.extension.require
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The protected open hooks (createConnectionManager, onQueryAllSuccess, doValidateQueryAll,
 * getOtpUrl) let subclasses change how connections are built and checked. Every handler is
 * nullable and called with ?., so with none supplied the matching results reach nobody.
 */
open class LoginManager(
    context: Context,
    protected val coroutineScope: CoroutineScope,
    internal val loginHandler: LoginHandler? = null,
    private val logoutHandler: LogoutHandler? = null,
    private val webLoginHandler: WebLoginHandler? = null,
) : Loginable, Logoutable {

    /**
     * Only the application context is kept, so an Activity passed in is not retained by this
     * longer-lived object.
     */
    internal val context: Context = context.applicationContext

    /**
     * Name of the encrypted preferences store that backs this manager's cookies; copyCookie copies
     * from this store into another named one.
     */
    private val libCookieName = "cookie-loginmanager"

    /**
     * Lazy, so the encrypted preferences are first opened when a cookie is needed, not at
     * construction.
     */
    protected val cookiePersistor: CookiePersistor by lazy {
        EncryptedSharedPrefsCookiePersistor(context.applicationContext, libCookieName)
    }

    /**
     * Each login path clears this jar before building a new connection, so cookies from an earlier
     * server or session are not sent with the next login. Its in-memory cache sits over
     * cookiePersistor, which some paths also read directly.
     */
    protected val libCookieJar: ClearableCookieJar by lazy {
        PersistentCookieJar(SetCookieCache(), cookiePersistor)
    }

    /**
     * Set by checkSupportWebLogin or restoreSavedState. While it is null, launchWebLogin and
     * finishWebLogin do nothing and doCodeAuthInternal throws.
     */
    internal var codeAuthHelper: CodeAuthHelper? = null

    /**
     * Assigned in onQueryAllSuccess, so auth throws IllegalStateException until a query-all has
     * succeeded. The private setter lets subclasses read it but not replace it.
     */
    protected var webApiLoginManager: WebApiLoginManager? = null
        private set

    /**
     * Query-all and auth run in one coroutine. ensureActive stops before auth if cancelLogin
     * cancelled the scope's children in the meantime; the CancellationException it throws reaches
     * onLoginFail, which reports it as a cancel.
     */
    override fun createNewConnection(loginData: LoginData) {
        coroutineScope.launch {
            try {
                doQueryAll(loginData)
                ensureActive()
                doAuth(loginData)
            } catch (e: Exception) {
                onLoginFail(e, loginData)
            }
        }
    }

    /**
     * Runs resumeConnection with this manager in the scope. The job is not returned, so it can
     * only be stopped through cancelLogin or destroy.
     */
    fun resumeConnection(loginData: LoginData) {
        coroutineScope.launch {
            resumeConnection(this@LoginManager, loginData)
        }
    }

    /**
     * Throwing here aborts the login before the cookie jar is cleared or a connection is built,
     * because testPortAndQueryAllForUrls calls it first. The handler is consulted last and may
     * throw to reject the server.
     */
    protected open fun doValidateQueryAll(allAPIs: Map<String, ApiInfoVo>, loginData: LoginData) {
        // reject servers exposing Bee Station APIs when the app doesn't support Bee Station
        if (!SynoLoginUtil.isSupportBeeStation(context) && allAPIs.containsKey("SYNO.Bee.Available")) {
            throw BeeNotSupportException()
        }

        loginHandler?.validateQueryAll(allAPIs, loginData)
    }

    /**
     * Candidate URLs come from the user's address and https flag; a subclass may override this to
     * try a different list.
     */
    internal open suspend fun doQueryAll(loginData: LoginData) {
        val possibleUrls = SynoLoginUtil.getPossibleUrlList(context, loginData.userInputAddress, loginData.isHttps)
        testPortAndQueryAllForUrls(loginData, possibleUrls)
    }

    /**
     * Steps: probe the candidates, record the base URL in loginData, validate the APIs, clear the
     * jar, build the connection, install and cache the API list, then onQueryAllSuccess. loginData
     * is changed in place, so the caller sees the chosen URL.
     */
    internal suspend fun testPortAndQueryAllForUrls(loginData: LoginData, possibleUrls: List<URL>) {
        val account = loginData.account
        val userInputAddress = loginData.userInputAddress
        try {
            val result = QueryAllUtil.testPortAndQueryAll(
                context,
                userInputAddress,
                possibleUrls
            )

            // result.first is the probing connection. Only its base URL is kept, and a fresh
            // connection is built over libCookieJar.
            val baseUrl = result.first.baseUrl
            val allAPIs = result.second

            // Set before validation, so a server rejected by doValidateQueryAll still leaves its
            // URL in loginData for the failure callback.
            loginData.baseUrl = baseUrl
            doValidateQueryAll(allAPIs, loginData)
            libCookieJar.clear()
            val newConn = createConnectionManager(
                baseUrl = baseUrl,
                account = account,
                userInputAddress = userInputAddress,
                cookieJar = libCookieJar
            )
            // The server's API list is given to the new connection and a cached copy is written
            // before the login manager is created from it.
            newConn.setWebApiInfo(allAPIs)
            newConn.saveWebApiInfoToCache()
            onQueryAllSuccess(
                connectionManager = newConn,
                allAPIs = allAPIs,
            )
        } catch (e: Exception) {
            // Fallback so the failure callback has an address. Example: if probing fails for
            // candidates [A, B], baseUrl becomes A. A URL set by the probe is left as is, and
            // toHttpUrlOrNull yields null for a URL OkHttp cannot parse.
            if (loginData.baseUrl == null && possibleUrls.isNotEmpty()) {
                loginData.baseUrl = possibleUrls.first().toHttpUrlOrNull()
            }
            // Rethrown so the caller's catch, such as the one in createNewConnection, reports it.
            throw e
        }
    }

    /**
     * This one factory is used for query-all, suggest-conn denial, logout, code auth and first
     * install, so overriding it changes the connections all of them use.
     */
    protected open fun createConnectionManager(
        baseUrl: HttpUrl,
        account: String,
        userInputAddress: String,
        cookieJar: ClearableCookieJar? = null,
    ): ConnectionManager {
        return ConnectionManager(
            context = context,
            baseUrl = baseUrl,
            account = account,
            userInputAddress = userInputAddress,
            cookieJar = cookieJar
        )
    }

    /**
     * Replaces any earlier manager, so a second query-all points later auth calls at the newly
     * found server.
     */
    protected open fun onQueryAllSuccess(connectionManager: ConnectionManager, allAPIs: Map<String, ApiInfoVo>) {
        // create WebApiLoginManager
        webApiLoginManager = WebApiLoginManager(context, connectionManager)
    }

    /**
     * doAuth and doResume differ only in isResume, which skips validateAfterAuthenticated and AMFA
     * registration.
     */
    internal open suspend fun doAuth(loginData: LoginData) {
        auth(loginData, false)
    }

    @Suppress("UNUSED")
    internal open suspend fun doResume(loginData: LoginData) {
        auth(loginData, true)
    }

    /**
     * The helper's serialized state, or null when no helper exists; restoreSavedState accepts it
     * back.
     */
    @Suppress("UNUSED")
    val savedState: String? get() = codeAuthHelper?.getSavedState()

    /**
     * Recreates the code auth helper from a saved state; does nothing if a helper already exists.
     */
    @Suppress("UNUSED")
    fun restoreSavedState(state: String?) {
        if(codeAuthHelper != null) return

        codeAuthHelper = CodeAuthHelper.createFromSavedState(context, state)
    }

    /**
     * The password takes precedence over Noise data. Example: with both set, the password call is
     * made, yet AMFA registration still runs afterwards because it tests only noise != null. With
     * neither set, IllegalArgumentException is caught below and reported through onLoginFail.
     */
    private suspend fun auth(loginData: LoginData, isResume: Boolean) {
        // This throw sits outside the try, so it propagates to the caller; in createNewConnection
        // that catch reports it.
        val manager = webApiLoginManager
            ?: throw IllegalStateException("webApiLoginManager should not be null, ensure doQueryAll() is called first.")
        try {
            val password = loginData.password
            val noise = loginData.noise
            val authVo = if(password != null) {
                manager.auth(
                    account = loginData.account,
                    password = password,
                    sessionName = SynoLoginUtil.getAuthSessionName(context),
                    authDeviceName = SynoLoginUtil.getAuthDeviceName(context),
                    otpCode = loginData.otpCode,
                    isTrustDevice = loginData.isTrustDevice
                )
            } else if(noise != null) {
                manager.auth(
                    account = loginData.account,
                    session = SynoLoginUtil.getAuthSessionName(context),
                    noise = noise
                ).let {
                    // The Noise auth result supplies only sid here, so did is taken from the
                    // stored Noise data.
                    AuthVo(sid = it.sid, did = noise.did)
                }
            } else {
                throw IllegalArgumentException("loginData is not recoverable")
            }
            val connection = manager.connectionManager

            // A resumed session was already validated, so the handler check and AMFA registration
            // are skipped.
            if(!isResume) {
                loginHandler?.validateAfterAuthenticated(connection, loginData)
                if (noise != null) {
                    tryRegisterAmfa(connection, loginData)
                }
            }
            doLoginFinish(authVo = authVo, loginData = loginData)
        } catch (e: WebApiException) {
            // An OTP error is not treated as a failure. The handler is asked for a code and told
            // whether trust-device is supported, and pending jobs are cancelled;
            // loginHandler.onLoginFail is not called in this case.
            if (e.webApiErrorCode.isOtpError()) {
                loginHandler?.onOtpError(
                    exception = e,
                    loginData = loginData,
                    supportTrustDevice = manager.isSupportTrustDevice()
                )
                shutDownJob()
            } else {
                // an invalid auth without password means the stored login was revoked
                if (e.webApiErrorCode == WebApiErrorCode.WEBAPI_AUTH_ERR_INVALID && loginData.password == null) {
                    // The return keeps the original WebApiException from also being reported.
                    onLoginFail(LoginRevokedException(), loginData)
                    return
                }
                onLoginFail(e, loginData)
            }
        } catch (e: Exception) {
            // Catches the rest, including exceptions the handler throws from
            // validateAfterAuthenticated and the guard in doLoginFinish.
            onLoginFail(e, loginData)
        }
    }

    internal open fun doLoginFinish(authVo: AuthVo, loginData: LoginData) {
        // Throws when baseUrl was never set or the account is empty. Called inside auth's try, so
        // this surfaces through onLoginFail.
        if (loginData.baseUrl == null || loginData.account.isEmpty() ) {
            throw IllegalArgumentException("LoginData is null")
        }
        loginHandler?.onLoginSuccess(authVo, loginData)
    }

    /**
     * Empty hook for subclasses to react after a logout.
     */
    internal open fun onLogoutFinish(loginData: LoginData) { }

    private fun doSuggestConn(
        authVo: AuthVo,
        loginData: LoginData,
        suggestConnUrl: String // The full url for suggest conn
    ) {
        // hasSuggestConn invokes this on the main dispatcher, so the handler may touch UI.
        loginHandler?.onSuggestConn(authVo, loginData, suggestConnUrl)
    }

    /**
     * Both cancellation types only reach onLoginCancel, with no shutdown. On the JVM, kotlinx's
     * CancellationException is this java.util.concurrent type, so a cancelled coroutine lands here
     * too. For other errors, shutDownJob also cancels the coroutine calling this when it was
     * launched in coroutineScope, so any later suspension in it throws.
     */
    open fun onLoginFail(e: Exception, loginData: LoginData?) {
        if (e is QueryAllUtil.QueryAllCancellationException || e is CancellationException) {
            onLoginCancel()
        } else {
            shutDownJob()
            loginHandler?.onLoginFail(e, loginData)
        }
    }

    /**
     * Returns at once; the probe and login run in coroutineScope.
     */
    fun acceptSuggestConn(
        authVo: AuthVo,
        loginData: LoginData,
        url: String // The full url for suggest conn
    ) {
        coroutineScope.launch {
            // The suggested address is probed and logged in to as a copy of loginData; if it cannot
            // be reached the suggestion is denied.
            acceptSuggestConnBody(this, loginData, url, authVo)
        }
    }

    /**
     * Rebuilds a connection from loginData; a missing baseUrl throws NullPointerException, which
     * is caught and reported through onLoginFail.
     */
    fun denySuggestConn(
        authVo: AuthVo,
        loginData: LoginData
    ) {
        coroutineScope.launch {
            try {
                val connectionManager = createConnectionManager(
                    loginData.baseUrl!!,
                    loginData.account,
                    loginData.userInputAddress,
                    libCookieJar
                )
                withContext(ObjectProvider.provideIODispatcher()) {
                    // The rs value is parsed into a cookie before the jar is cleared, and that
                    // cookie is passed explicitly to AuthTypeApi.set, so the request does not
                    // depend on what the jar still holds.
                    val readyToSaveCookie = LoginUtil.parseRsAndSaveCookie(cookiePersistor, connectionManager.baseUrl.isHttps)
                    libCookieJar.clear()
                    connectionManager.validate(
                        AuthTypeApi.set(connectionManager, readyToSaveCookie).await()
                    )
                    // Receives the withContext scope, so the finishing work stays on the IO
                    // dispatcher and can be cancelled along with it.
                    denySuggestConnFinish(this, authVo, loginData)
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                onLoginFail(e, loginData)
            }
        }
    }

    /**
     * Order: cancel running work, stop the web-login foreground service, then notify. The handler
     * is notified even if nothing was running.
     */
    override fun cancelLogin() {
        shutDownJob()
        finishWebLogin()
        onLoginCancel()
    }

    /**
     * cancelChildren leaves the scope itself usable for new launches, unlike destroy, which
     * cancels the scope.
     */
    private fun shutDownJob() {
        // cancel any running coroutineScope to clear resources
        coroutineScope.coroutineContext.cancelChildren()
        QueryAllUtil.shutdown()
    }

    protected open fun onLoginCancel() {
        loginHandler?.onLoginCancel()
    }

    /**
     * logout and suspend share logoutInternal and differ only in isSuspend.
     */
    override fun logout(loginData: LoginData, clearableCookieJar: ClearableCookieJar) {
        logoutInternal(loginData, clearableCookieJar, false)

}


/**
 * An override of Logoutable.suspend, here an ordinary function name and not the Kotlin modifier.
 */
override fun suspend(loginData: LoginData, clearableCookieJar: ClearableCookieJar) {
    logoutInternal(loginData, clearableCookieJar, true)
}

    private fun logoutInternal(loginData: LoginData, clearableCookieJar: ClearableCookieJar, isSuspend: Boolean = false) {
        // Without a base URL nothing is sent and no logoutHandler callback fires.
        val baseUrl = loginData.baseUrl ?: return

        // Built on the caller's jar rather than libCookieJar, so the logout request carries the
        // cookies the caller kept for that session.
        val connectionManager = createConnectionManager(
            baseUrl = baseUrl,
            account = loginData.account,
            userInputAddress = loginData.userInputAddress,
            cookieJar = clearableCookieJar
        )
        val webApiLoginManager = getWebApiLoginManager(
            connectionManager = connectionManager,
        )

        val session = SynoLoginUtil.getAuthSessionName(context)

        coroutineScope.launch {
            // A Noise session is resumed if needed; a failed logout of one is queued for a retry, and a
            // logout clears the caller's jar (through clearData) even when the request failed.
            loginData.logoutInternal(context, connectionManager, isSuspend, webApiLoginManager, session, this@LoginManager, baseUrl)
        }
    }

    /**
     * Each call returns a fresh manager that is not stored in webApiLoginManager, so logout and
     * first install leave an in-progress login alone.
     */
    private fun getWebApiLoginManager(connectionManager: ConnectionManager): WebApiLoginManager {
        // create WebApiLoginManager
        return WebApiLoginManager(context, connectionManager)
    }

    /**
     * Forward to logoutHandler; with no handler these do nothing.
     */
    internal open fun onLogoutSuccess(loginData: LoginData) {
        logoutHandler?.onLogoutSuccess(loginData)
    }
    internal open fun onLogoutFail(exception: Exception, loginData: LoginData) {
        logoutHandler?.onLogoutFail(exception, loginData)
    }

    /**
     * Returns the Job so the caller can cancel it, and ensureActive between steps stops work once
     * cancelled. Outcomes: without a redirect URI or server support it reports (false,
     * urlForAmfa). When HTTP is forced to HTTPS it reports ForceRedirectToHttpsException through
     * onLoginFail and sends no success callback. Otherwise it builds codeAuthHelper and reports
     * (true, urlForAmfa).
     */
    fun checkSupportWebLogin(loginData: LoginData): Job {
        return coroutineScope.launch {
            val possibleUrls = SynoLoginUtil.getPossibleUrlList(context, loginData.userInputAddress, loginData.isHttps)
            try {
                val result = QueryAllUtil.testPortAndQueryAll(
                    context,
                    loginData.userInputAddress,
                    possibleUrls
                )
                ensureActive()
                val baseUrl = result.first.baseUrl
                val allAPIs = result.second
                loginData.baseUrl = baseUrl
                doValidateQueryAll(allAPIs, loginData)
                ensureActive()
                var support = false
                var urlForAmfa = false
                val redirect = SynoLoginUtil.getRedirectUri(context)
                if (redirect != null) {
                    val pair = isSupportWebLogin(result.first, redirect)
                    support = pair.first
                    urlForAmfa = pair.second
                }
                ensureActive()
                // redirect == null already means support is false; the extra test smart-casts
                // redirect to non-null for the config below.
                if (!support || redirect == null) {
                    webLoginHandler?.onCheckWebLoginSuccess(support, urlForAmfa)
                    return@launch
                }

                val realUrl = SynoLoginUtil.parseRealUrl(baseUrl)
                if(isForceRedirectToHttps(realUrl = realUrl)) {
                    onLoginFail(ForceRedirectToHttpsException(), loginData)
                    return@launch
                }
                // Each successful check builds a new helper and replaces any earlier one.
                // supportRescueCode depends on whether query-all listed SYNO.Auth.RescueEmail.
                codeAuthHelper = CodeAuthHelper(
                    context,
                    CodeAuthConfig(
                        address = loginData.userInputAddress,
                        baseUrl = baseUrl,
                        realUrl = realUrl,
                        authClientId = SynoLoginUtil.getAuthClientId(context),
                        redirectUri = redirect,
                        sessionName = SynoLoginUtil.getAuthSessionName(context),
                        qsAccount = loginData.account,
                        otpUrl = getOtpUrl(),
                        supportRescueCode = allAPIs.containsKey("SYNO.Auth.RescueEmail")
                    )
                )

                webLoginHandler?.onCheckWebLoginSuccess(support, urlForAmfa)
            } catch (e: Exception) {
                // The same fallback as in testPortAndQueryAllForUrls, guarded so that an exception
                // from it cannot hide the original failure.
                if (loginData.baseUrl == null && possibleUrls.isNotEmpty()) {
                    try {
                        loginData.baseUrl = possibleUrls.first().toHttpUrlOrNull()
                    } catch (exception: Exception) {
                        // ignored, the original failure is reported below
                    }
                }
                onLoginFail(e, loginData)
            }
        }
    }

    /**
     * There are three gates: the handler opts in, the server's auth type supports web login, and
     * the redirect check leaves available true. The check receives a fresh BooleanRef as its other
     * flag, which is not read afterwards. urlForAmfa is true only when the public suggest-conn
     * reply has valid == true; null data counts as false. With no webLoginHandler both values are
     * false.
     */
    protected open suspend fun isSupportWebLogin(connectionManager: ConnectionManager, redirectUri: String): Pair<Boolean, Boolean> {
        return if (webLoginHandler != null && webLoginHandler.isSupportWebLogin(connectionManager)) {
            var urlForAmfa = false
            var support = false
            withContext(ObjectProvider.provideIODispatcher()) {
                val authTypeVo = AuthTypeApi.getAsync(connectionManager).await()
                support = authTypeVo.isSupportWebLogin
                if (support) {
                    // The server must also accept the app's redirect URI for this session.
                    val available = Ref.BooleanRef().apply { element = true }
                    checkSupportWebLogin(context, connectionManager, redirectUri, Ref.BooleanRef(), available)
                    support = available.element
                }
                if (support) {
                    val res = SuggestConnWebApi.isPublicSuggestConnAsync(connectionManager, redirectUri).await()
                    urlForAmfa = res.data?.valid ?: false
                }
            }
            support to urlForAmfa
        } else {
            (false to false)
        }
    }

    /**
     * Does nothing until checkSupportWebLogin or restoreSavedState has created codeAuthHelper.
     */
    fun launchWebLogin(launcher: ActivityResultLauncher<Intent>) {
        codeAuthHelper?.requestAuthorization(launcher)
    }

    private fun finishWebLogin() {
        codeAuthHelper?.stopAuthForegroundService()
    }

    /**
     * Stops the authorization foreground service before exchanging the code;
     * doCodeAuthForSynologyAccount does not.
     */
    open fun doCodeAuth(uri: Uri?) {
        finishWebLogin()
        doCodeAuthInternal(uri)
    }

    /**
     * saAccount is used only when the code itself yields no account.
     */
    open fun doCodeAuthForSynologyAccount(uri: Uri?, saAccount: String) {
        doCodeAuthInternal(uri, saAccount)
    }

    /**
     * A null uri returns silently. A missing code, rs or helper throws straight to the caller
     * rather than through onLoginFail, because these checks run before the coroutine starts. The
     * account comes from the code, then saAccount, else an exception is thrown.
     */
    private fun doCodeAuthInternal(uri: Uri?, saAccount: String? = null) {
        uri ?: return
        val code = uri.getQueryParameter(CodeAuthHelper.KEY_QUERY_PARAMETER_CODE) ?: throw IllegalArgumentException("code is required.")
        val rs = uri.getQueryParameter(CodeAuthHelper.KEY_QUERY_PARAMETER_REMOTE_KEY) ?: throw IllegalArgumentException("rs is required.")
        val helper = codeAuthHelper?: throw IllegalArgumentException("codeAuthHelper is null")
        val config = helper.codeAuthConfig
        val baseUrl = config.baseUrl
        val isHttps = baseUrl.isHttps
        val address = config.address
        val account = helper.parseAccountFromCode(code) ?: saAccount ?: throw IllegalStateException("Failed to get account from code: $code")

        libCookieJar.clear()
        val connectionManager = createConnectionManager(
            baseUrl = baseUrl,
            account = account,
            userInputAddress = address,
            cookieJar = libCookieJar
        )

        coroutineScope.launch {
            // The code is exchanged for a session (with new Noise data) and the login finished.
            try {
                internalDoCodeAuthBody(this, connectionManager, address, account, isHttps, code, rs, baseUrl)
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                // The failure LoginData carries the resolved account and the helper's base URL.
                onLoginFail(e, LoginData(address, account, isHttps, baseUrl = baseUrl))
            }
        }
    }

    /**
     * Refuses to run unless the session name equals "finder". Unlike auth, Noise data takes
     * precedence here: with both noise and a password set, the Noise path is used.
     */
    suspend fun doAuthForFirstTimeInstall(loginData: LoginData): Pair<AuthVo, LoginData>? {
        val currentSession = SynoLoginUtil.getAuthSessionName(context)
        if (currentSession != "finder") throw IllegalStateException("This function must be called only when doing first time installation.")
        return if (loginData.noise != null) {
            doAuthByNoiseForFirstTimeInstall(loginData, currentSession)
        } else {
            doAuthByPasswordForFirstTimeInstall(loginData, currentSession)
        }
    }

    /**
     * Returns null when the server lacks AuthRedirectUriApi or anything inside the try fails. The
     * require calls sit outside the try, so a missing baseUrl or noise propagates to the caller.
     */
    private suspend fun doAuthByNoiseForFirstTimeInstall(loginData: LoginData, currentSession: String): Pair<AuthVo, LoginData>? {
        val address = loginData.userInputAddress
        val baseUrl = loginData.baseUrl.require()
        val account = loginData.account
        val noiseData = loginData.noise.require()

        try {
            libCookieJar.clear()
            val conn = createConnectionManager(
                baseUrl = baseUrl,
                account = account,
                userInputAddress = address,
                cookieJar = libCookieJar
            )
            // First install does not go through testPortAndQueryAll, so the API list is queried on
            // this connection before containApi is checked.
            conn.queryAllAsync()
            if (!conn.containApi(AuthRedirectUriApi.API_NAME)) {
                return null
            }
            val webApiLoginManager = getWebApiLoginManager(conn)
            val resumeVo = webApiLoginManager.auth(account, currentSession, noiseData)
            tryRegisterAmfa(conn, loginData)
            // The noise path carries over only the session id that auth returned.
            return Pair(AuthVo(sid = resumeVo.sid), loginData)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * On success it returns a new LoginData that holds the Noise data from auth and no password;
     * that object, not the parameter, is passed to AMFA registration and returned.
     */
    private suspend fun doAuthByPasswordForFirstTimeInstall(loginData: LoginData, currentSession: String): Pair<AuthVo, LoginData>? {
        val address = loginData.userInputAddress
        val baseUrl = loginData.baseUrl.require()
        val account = loginData.account
        val password = loginData.password.require()
        val isHttps = loginData.isHttps
        try {
            libCookieJar.clear()
            val conn = createConnectionManager(
                baseUrl = baseUrl,
                account = account,
                userInputAddress = address,
                cookieJar = libCookieJar
            )
            conn.queryAllAsync()
            if (!conn.containApi(AuthRedirectUriApi.API_NAME)) {
                return null
            }
            val authTypeVo = AuthTypeApi.getAsync(conn).await()
            conn.validate(authTypeVo)
            // The _SSID cookie must be in cookiePersistor after the auth-type request, else
            // IllegalStateException is caught below and null is returned.
            val rs = cookiePersistor.loadAll().firstOrNull { it.name == KEY_COOKIE_SSID }?.value ?: throw IllegalStateException("rs not found")
            val webApiLoginManager = getWebApiLoginManager(conn)
            val oauthVo = webApiLoginManager.auth(
                account = account,
                password = password,
                existingNoise = null,
                rs = rs,
                session = currentSession,
            ).require()
            val noiseData = oauthVo.second
            val authVo = oauthVo.first
            val loginData = LoginData(
                userInputAddress = address,
                account = account,
                isHttps = isHttps,
                baseUrl = baseUrl,
                noise = noiseData
            )
            tryRegisterAmfa(conn, loginData)
            return Pair(authVo, loginData)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * It validates the auth type using a cookie parsed from rs and stores rs and code in the
     * helper, then lets the handler validate with the code's account. It does not call
     * doLoginFinish itself.
     */
    private suspend fun internalDoCodeAuth(
        conn: ConnectionManager,
        code: String,
        rs: String,
        address: String,
        accountFromCode: String,
        isHttps: Boolean,
        baseUrl: HttpUrl
    ) {
        try {
            withContext(ObjectProvider.provideIODispatcher()) {
                //Parse rs to cookie, than we can query AuthType
                val readyToSaveCookie = LoginUtil.parseRsAndSaveCookie(cookiePersistor, conn.baseUrl.isHttps)
                // Cleared after the cookie is parsed; the parsed cookie is sent explicitly to
                // AuthTypeApi.set on the next step.
                libCookieJar.clear()

                val authTypeVo = AuthTypeApi.set(conn, readyToSaveCookie).await()
                conn.validate(authTypeVo)

                // keep rs / code to continue login flow in handler's callback
                codeAuthHelper?.setAuthCode(rs, code)

                loginHandler?.validateAfterAuthenticated(conn, LoginData(
                    userInputAddress = address,
                    account = accountFromCode,
                    isHttps = isHttps,
                    baseUrl = baseUrl
                ))
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            // The failure report carries an empty account, not accountFromCode.
            onLoginFail(e, LoginData(
                userInputAddress = address,
                account = "",
                isHttps = isHttps,
                baseUrl = baseUrl
            ))
        }
    }

    /**
     * A one-time snapshot: cookies saved later to this manager's store are not copied over to the
     * target.
     */
    fun copyCookie(targetCookieName: String) {
        val targetCookiePersistor = EncryptedSharedPrefsCookiePersistor(context, targetCookieName)
        val cookies = cookiePersistor.loadAll()
        targetCookiePersistor.saveAll(cookies)
    }

    /**
     * Cancels the caller's scope itself, so coroutines launched in it afterwards never run and
     * this manager cannot be reused with that scope.
     */
    fun destroy() {
        coroutineScope.cancel()
        QueryAllUtil.shutdown()
        codeAuthHelper?.destroy()
    }

    /**
     * Default has no OTP URL; the value is passed into CodeAuthConfig when web login is set up.
     */
    protected open fun getOtpUrl(): String? {
        return null
    }

    /**
     * Returns true only after the handler has been told on the main dispatcher. It returns false
     * when the feature is off, the address is a QuickConnect link, the API is absent, needChange
     * is not true (null counts as false), the URL is null or empty, or any step throws. Example:
     * needChange = true with url "" gives false.
     */
    internal suspend fun hasSuggestConn(conn: ConnectionManager, authVo: AuthVo, loginData: LoginData): Boolean {
        if(SynoLoginUtil.isSupportSuggestConn(context).not()) return false
        if(AddressUtil.isQuickConnectLink(loginData.userInputAddress)) return false

        try {
            if(conn.containApi(SuggestConnWebApi.API_NAME).not()) return false

            val response = SuggestConnWebApi.getSuggestConnAsync(conn).await()
            conn.validate(response)
            val voData = response.data ?: throw WebApiException(WebApiErrorCode.WEBAPI_EMPTY_DATA)
            if (voData.needChange != true) return false

            val suggestConnUrl = voData.url ?: return false
            if (suggestConnUrl.isEmpty()) return false

            val unifyUrl = AddressUtil.unifyAddress(suggestConnUrl)
            withContext(ObjectProvider.provideMainDispatcher()) {
                doSuggestConn(authVo, loginData, unifyUrl)
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Does nothing until initAmfaComponent has set a registrar. Failures are only logged, so login
     * goes on.
     */
    internal suspend fun tryRegisterAmfa(conn: ConnectionManager, loginData: LoginData) {
        try {
            amfaHelper?.register(context, conn, loginData)
        } catch (e: Exception) {
            Log.d(TAG, "Failed to register AMFA, just ignore.")
            e.printStackTrace()
        }
    }

    /**
     * Any failure here, including a host that refuses port 80 or does not answer in time, yields
     * false, so web login goes on rather than being blocked.
     */
    private suspend fun isForceRedirectToHttps(realUrl: HttpUrl): Boolean {
        try {
            // An HTTPS URL returns false at once, with no network access.
            if(realUrl.isHttps) return false

            // region check if it's allowed to access using HTTP
            // a force redirect to HTTPS is detected by the x-amz-request-id header in the response
            return withContext(Dispatchers.IO) {
                Socket().use { socket ->
                    // The connection's own timeouts keep a host that drops or holds port 80 from
                    // stalling the check.
                    socket.soTimeout = TimeUnit.SECONDS.toMillis(ConnectionManager.READ_TIMEOUT_SEC).toInt()
                    socket.connect(
                        InetSocketAddress(
                            realUrl.host,
                            80
                        ), // always use port 80 since we want to determine if it's allowed to access using HTTP
                        TimeUnit.SECONDS.toMillis(ConnectionManager.CONNECT_TIMEOUT_SEC).toInt()
                    )

                    // Connection: close makes the server close after responding, so the read loop
                    // below ends at end of stream instead of waiting for the read timeout.
                    val request = ("GET / HTTP/1.1\r\n"
                            + "Host: ${realUrl.host}\r\n"
                            + "Connection: close\r\n\r\n")

                    socket.getOutputStream().write(request.toByteArray())

                    val responseBuilder = StringBuilder()
                    val buffer = ByteArray(1024)

                    var length: Int
                    // read returns -1 at end of stream, which ends the loop. The whole response,
                    // body included, is buffered before the search.
                    while ((socket.getInputStream().read(buffer)
                            .also { length = it }) > 0
                    ) {
                        responseBuilder.append(String(buffer, 0, length))
                    }
                    // Matches the text anywhere in the response, headers or body, ignoring case.
                    responseBuilder.toString()
                        .contains("x-amz-request-id", ignoreCase = true)
                }
            }
            // endregion check if it's allowed to access using HTTP
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
        return false
    }

    //Just for test
    suspend fun testDoQueryAll(loginData: LoginData) {
        doQueryAll(loginData)
    }

    //Just for test
    suspend fun testDoAuth(loginData: LoginData) {
        doAuth(loginData)
    }

    //Just for test
    suspend fun testInternalDoCodeAuth(
        conn: ConnectionManager,
        code: String,
        rs: String,
        address: String,
        accountFromCode: String,
        isHttps: Boolean,
        baseUrl: HttpUrl
    ) {
        // Runs the private code-auth step directly on a prepared connection.
        internalDoCodeAuth(conn, code, rs, address, accountFromCode, isHttps, baseUrl)
    }

    /**
     * Reported through onLoginFail by checkSupportWebLogin when plain HTTP to the server is forced
     * onto HTTPS.
     */
    class ForceRedirectToHttpsException : Exception("Force HTTPS Redirect")

    /**
     * These fields are process-wide and shared by every LoginManager; each setter overwrites the
     * previous value, so the last call wins.
     */
    companion object {
        /**
         * Name of the cookie read as rs on the password first-install path.
         */
        private const val KEY_COOKIE_SSID = "_SSID"
        private var amfaHelper: AmfaRegisterable? = null
        private var noiseDataGetter: ((ConnectionInfoProvider) -> NoiseData)? = null
        internal val TAG: String? = LoginManager::class.simpleName

        internal fun getAmfaHelper(): AmfaRegisterable? {
            return amfaHelper
        }

        fun initAmfaComponent(amfaRegisterable: AmfaRegisterable) {
            amfaHelper = amfaRegisterable
        }

        /**
         * Passing null unbinds the getter, after which getNoiseDataFromSwitchAccount returns null.
         */
        fun bindWithSwitchAccount(noiseDataGetter: ((ConnectionInfoProvider) -> NoiseData)?) {
            this.noiseDataGetter = noiseDataGetter
        }

        internal fun getNoiseDataFromSwitchAccount(connInfo: ConnectionInfoProvider): NoiseData? {
            return noiseDataGetter?.invoke(connInfo)
        }
    }
}
