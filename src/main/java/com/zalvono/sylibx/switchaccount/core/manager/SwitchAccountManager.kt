/*
 * Logs in to a new account as a switch away from the current one, restoring a saved session from
 * stored cookies before falling back to a network check or a full authentication.
 * recoverConnection runs under a mutex shared by all instances. It tries offlineRecoverConnection,
 * then internalRecoverConnection, which queries, checks the link and finally authenticates. The
 * cookie paths and the overridden doLoginFinish lead into doSwitchAccount. That method either
 * finishes at once or waits for switchHandler's callback to reach onSwitchAccountFinish. The two
 * flags are reset when each connection starts and are read when it finishes, choosing how the
 * finish is reported.
 */
package com.zalvono.sylibx.switchaccount.core.manager

import android.content.Context
import android.util.Log
import com.franmontiel.persistentcookiejar.ClearableCookieJar
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.zalvono.sylibx.login.LoginManager
import com.zalvono.sylibx.login.interfaces.LoginHandler
import com.zalvono.sylibx.login.interfaces.LogoutHandler
import com.zalvono.sylibx.login.interfaces.WebLoginHandler
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.switchaccount.core.history.LoginCommon
import com.zalvono.sylibx.switchaccount.core.history.helper.LoginDataHelper
import com.zalvono.sylibx.switchaccount.core.history.manager.ShareHistoryManager
import com.zalvono.sylibx.switchaccount.core.manager.other.interfaces.MultipleLoginHandler
import com.zalvono.sylibx.switchaccount.core.manager.other.interfaces.Recoverable
import com.zalvono.sylibx.switchaccount.core.manager.other.interfaces.SwitchHandler
import com.zalvono.sylibx.switchaccount.core.manager.other.util.PackageUtil
import com.zalvono.sylibx.webapi.EncryptedSharedPrefsCookiePersistor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

/**
 * appCookieJar is a var so resetAppCookieJar can swap it. saveLoginData turns history updates on
 * or off, and saveCookieData does the same for the stored cookie data used by later recoveries.
 */
open class SwitchAccountManager @JvmOverloads constructor(context: Context,
                                                     coroutineScope: CoroutineScope = GlobalScope,
                                                     private var appCookieJar: ClearableCookieJar,
                                                     loginHandler: LoginHandler? = null,
                                                     logoutHandler: LogoutHandler? = null,
                                                     webLoginHandler: WebLoginHandler? = null,
                                                     private val switchHandler: SwitchHandler? = null,
                                                     private val multipleLoginHandler: MultipleLoginHandler? = null,
                                                     private val saveLoginData: Boolean = true,
                                                     private val saveCookieData: Boolean = true


) : LoginManager(context, coroutineScope, loginHandler, logoutHandler, webLoginHandler),
    Recoverable {

    /**
     * Uses a persistent cookie jar backed by encrypted shared preferences, with no handlers and
     * both save flags left true.
     */
    constructor(context: Context, coroutineScope: CoroutineScope) : this(
        context,
        coroutineScope,
        PersistentCookieJar(SetCookieCache(), EncryptedSharedPrefsCookiePersistor(context))
    )

    /**
     * Set true once doSwitchAccount has asked the handler to leave the current account, even when
     * no switchHandler exists.
     */
    var isCurrentLeaved = false
        private set
    /**
     * Set true only on the cached-cookie path with a multipleLoginHandler. onSwitchAccountFinish
     * then reports through that handler instead of storing cookie data and calling the base
     * finish.
     */
    var isOfflineSwitched = false
        private set

    /**
     * Only later copies use the new jar, made in saveCookiesIntoAppCookieJar; cookies already
     * copied stay in the old jar.
     */
    fun resetAppCookieJar(clearableCookieJar: ClearableCookieJar) {
        appCookieJar = clearableCookieJar
    }

    /**
     * Clears both flags so state left by an earlier recovery cannot steer this connection's
     * finish.
     */
    override fun createNewConnection(loginData: LoginData) {
        isOfflineSwitched = false
        isCurrentLeaved = false
        super.createNewConnection(loginData)
    }

    /**
     * The companion mutex serializes recoveries across every instance. The finish steps are
     * launched as new coroutines, so they run after the lock is released.
     */
    override fun recoverConnection(loginData: LoginData) {
        coroutineScope.launch {
            mutexLock.withLock {
                try {
                    isCurrentLeaved = false
                    isOfflineSwitched = false
                    // Try the cached cookies first, fall back to a full recovery.
                    if (!offlineRecoverConnection(loginData)) {
                        // Stops before the network recovery if the scope was cancelled during the
                        // offline attempt.
                        ensureActive()
                        internalRecoverConnection(loginData)
                    }
                } catch (e: Exception) {
                    onLoginFail(e, loginData)
                }
            }
        }
    }

    /**
     * Returns false when the package lacks multiple-login support, no cookie data is stored or
     * multipleLoginHandler is null. Exceptions from the handler propagate to recoverConnection's
     * catch, with isOfflineSwitched already set.
     */
    private suspend fun offlineRecoverConnection(
        loginData: LoginData
    ): Boolean {
        if (!PackageUtil.isSupportMultipleLogin(context)) return false

        val cookieManager = CookieManager.getInstance(context)
        val cookieData = cookieManager.getCookieData(loginData) ?: return false

        if (multipleLoginHandler != null) {
            isOfflineSwitched = true
            loginData.baseUrl = cookieData.originUrl
            yield()
            multipleLoginHandler.validateQueryAllWithConnection(loginData)
            yield()
            // Clears the lib jar first so only the stored account's cookies remain for its origin
            // url.
            libCookieJar.clear()
            libCookieJar.saveFromResponse(cookieData.originUrl, cookieData.cookies)
            doSwitchAccount(cookieData.authVo, loginData)
            yield()
            return true
        } else {
            Log.w(javaClass.name, "multipleLoginHandler is null when doing offlineRecoverConnection.")
        }
        return false
    }

    /**
     * Queries first because internalCheckLink throws when webApiLoginManager is still null.
     * Authentication runs only when the stored cookies fail the link check.
     */
    private suspend fun internalRecoverConnection(
        loginData: LoginData
    ) {
        doQueryAll(loginData)
        yield()
        if (internalCheckLink(loginData)) {
            return
        }
        yield()
        doAuth(loginData)
    }

    /**
     * Throws when baseUrl is null. The app jar is emptied, then filled with whatever the lib jar
     * would send to the real url.
     */
    private fun saveCookiesIntoAppCookieJar(loginData: LoginData) {
        // Copy the lib cookies of the real url into the app cookie jar.
        val url = SynoLoginUtil.parseRealUrl(loginData.baseUrl ?: throw RuntimeException("baseUrl is null"))
        appCookieJar.clear()
        appCookieJar.saveFromResponse(url, libCookieJar.loadForRequest(url))
    }

    /**
     * Returns false for a missing baseUrl, absent or invalid cookie data, or a failed checkLink.
     * The lib jar is not cleared here, so stored cookies join any already present.
     */
    private suspend fun internalCheckLink(
        loginData: LoginData
    ): Boolean {
        val baseUrl = loginData.baseUrl ?: return false
        val webApiLoginManager = webApiLoginManager ?: throw IllegalStateException("webApiLoginManager should not be null, ensure doQueryAll() is called first.")

        val cookieManager = CookieManager.getInstance(context)
        val cookieData = cookieManager.getCookieData(loginData)
        if (cookieData == null || cookieData.isCookiesInValid) return false

        val url = SynoLoginUtil.parseRealUrl(baseUrl)
        libCookieJar.saveFromResponse(url, cookieData.cookies)

        if (webApiLoginManager.checkLink()) {
            doLoginFinish(cookieData.authVo, loginData)
            return true
        }
        return false
    }

    /**
     * Cached cookies are loaded only when their realUrl equals the parsed real url of baseUrl. A
     * null baseUrl returns without calling the base doAuth.
     */
    override suspend fun doAuth(loginData: LoginData) {

        val baseUrl = loginData.baseUrl ?: return
        val cookieManager = CookieManager.getInstance(context)
        val cookieData = cookieManager.getCookieDataExcludeID(loginData)

        // Reuse the cached cookies only when they belong to the same real url.
        val realUrl = SynoLoginUtil.parseRealUrl(baseUrl)
        if (cookieData != null && cookieData.realUrl == realUrl) {
            libCookieJar.clear()
            libCookieJar.saveFromResponse(cookieData.realUrl, cookieData.cookies)
        }

        super.doAuth(loginData)
    }

    /**
     * Redirects the base finish into the switch flow. The base version runs only from
     * onSwitchAccountFinish on the non-offline path.
     */
    override fun doLoginFinish(authVo: AuthVo, loginData: LoginData) {
        coroutineScope.launch {
            doSwitchAccount(authVo, loginData)
        }
    }

    protected suspend fun doSwitchAccount(
        authVo: AuthVo,
        loginData: LoginData
    ) {
        // With no current login, nothing needs leaving, so finishing happens immediately.
        if (!isCurrentLogin()) {
            onSwitchAccountFinish(authVo, loginData)
            return
        }

        yield()
        if (switchHandler != null) {
            // The finish runs only if the handler invokes this callback; without a handler the
            // switch never finishes here.
            switchHandler.onBeforeSwitchAccount({
                onSwitchAccountFinish(authVo, loginData)
            })
        }
        isCurrentLeaved = true
    }

    /**
     * Order matters: notify the handler, copy cookies into the app jar, update history, then
     * report. Offline switches skip storing cookie data because it came from that store.
     */
    private fun onSwitchAccountFinish(authVo: AuthVo, loginData: LoginData) {
        coroutineScope.launch {
            yield()
            switchHandler?.onSwitchAccountFinish(loginData)
            saveCookiesIntoAppCookieJar(loginData)

            saveLoginDataToHistoryIfNecessary(loginData, authVo)

            if (isOfflineSwitched) {
                multipleLoginHandler?.onLoginSuccessWithConnection(authVo, loginData)
            } else {
                setCookieDataIfNecessary(loginData, authVo)
                super.doLoginFinish(authVo, loginData)
            }
        }
    }

    private fun saveLoginDataToHistoryIfNecessary(loginData: LoginData, authVo: AuthVo) {
        if (saveLoginData) {
            LoginDataHelper.saveOrUpdateLoginDataToHistory(
                loginData,
                getService(authVo),
                context
            )
        }
    }

    /**
     * Stores the lib jar contents with authVo under loginData, for later offline recoveries and
     * doAuth.
     */
    private fun setCookieDataIfNecessary(loginData: LoginData, authVo: AuthVo) {
        if (saveCookieData) {
            val cookieManager = CookieManager.getInstance(context)
            cookieManager.setCookieData(loginData, libCookieJar, authVo)
        }
    }

    /**
     * Rewrites only an existing history record that has a service; no record is created here.
     */
    override fun onLogoutFinish(loginData: LoginData) {
        // Only update a history record that already exists.
        val manager = ShareHistoryManager.getInstance(context)
        manager.getHistory(loginData)?.run {
            val service = this.service
            if (service != null) {
                LoginDataHelper.saveOrUpdateLoginDataToHistory(loginData, service, context)
            }
        }
    }

    /**
     * Portal-port logins map to the service for this app's package name, and all others map to
     * DSM.
     */
    private fun getService(authVo: AuthVo): LoginCommon.SynoService {
        return if (authVo.isPortalPort) LoginCommon.getSynoService(context.packageName) else LoginCommon.SynoService.DSM
    }

    /**
     * Open so subclasses can decide whether an account is active and must be left first.
     */
    protected open fun isCurrentLogin(): Boolean {
        return switchHandler?.currentLoginData != null
    }

    companion object {

        /**
         * Lives in the companion, so one lock covers recoveries from all instances.
         */
        private val mutexLock = Mutex()
    }


    /**
     * These hooks call the private steps directly, bypassing the mutex, the flag resets and the
     * exception handling of recoverConnection.
     */
    suspend fun testOfflineRecoverConnection(loginData: LoginData): Boolean { return offlineRecoverConnection(loginData) }
    suspend fun testInternalCheckLink(loginData: LoginData): Boolean { return internalCheckLink(loginData) }
    suspend fun testDoSwitchAccountAuth(loginData: LoginData) { doAuth(loginData) }
    suspend fun testDoSwitchAccount(authVo: AuthVo, loginData: LoginData) { doSwitchAccount(authVo, loginData) }
    fun testOnLogoutFinish(loginData: LoginData) { onLogoutFinish(loginData) }
}
