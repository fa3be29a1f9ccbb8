package com.zalvono.bee.cam.domain.auth

import android.content.Context
import com.zalvono.dscam.R
import com.zalvono.sylibx.login.codeauth.CodeAuthHelper
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.syapi.webapi.data.ConnectData
import com.zalvono.sylibx.syapi.webapi.data.LoginResponseData
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall
import com.zalvono.sylibx.syapi.webapi.net.ConnectionDataStore
import com.zalvono.sylibx.syapi.webapi.net.ConnectionRecoverManager
import com.zalvono.sylibx.syapi.webapi.net.ConnectionRecoverer
import com.zalvono.sylibx.syapi.webapi.net.exceptions.ConnectionDataNotFoundException
import com.zalvono.sylibx.syapi.webapi.request.ApiAuth
import com.zalvono.sylibx.syapi.webapi.vos.response.LoginResponseVo
import com.zalvono.sylibx.syapi.webapi.work.AbstractApiRequestWork
import com.zalvono.sylibx.syapi.webapi.work.AbstractWork
import com.zalvono.sylibx.syapi.webapi.work.ConnectionClearWork
import com.zalvono.sylibx.syapi.webapi.work.LogoutWork
import com.zalvono.sylibx.syapi.webapi.work.SecureApiRequestWork
import com.zalvono.sylibx.syapi.webapi.work.WebApiFetchWork
import com.zalvono.sylibx.syapi.webapi.work.environment.ConnectionFileEncryptHelper
import com.zalvono.sylibx.syapi.webapi.work.environment.RealWorkEnvironment
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.WebApiInfoCache
import com.zalvono.sylibx.webapi.util.CookieUtil
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import okhttp3.JavaNetCookieJar
import com.zalvono.sylibx.syapi.webapi.data.LoginData as WorkLoginData

/**
 * The request works' environment of the logged-in station (BCLoginManager's saved login): its
 * address, account and password, the login's session cookies and API table. It is kept in the
 * connection files of RealWorkEnvironment, so it outlives the process. Works run through it, on a
 * background thread or with CoroutineWorkExecutorFactory.
 */
class BCWorkEnvironment private constructor(context: Context, store: ConnectionDataStore) : RealWorkEnvironment(context, store) {

    override fun generateFetchWebApiWork(): AbstractWork<*> = WebApiFetchWork<Any>(this)

    override fun generateLogoutWork(): AbstractWork<*> = LogoutWork<Any>(this, SynoLoginUtil.getAuthSessionName(context))

    override fun getCacheDir(): File = context.cacheDir

    override fun getFilesDir(): File = context.filesDir

    private fun isOf(login: LoginData) = address == login.userInputAddress && account == login.account

    /** A login with the kept account and password (the session name and this phone as the login names them). */
    private class ReLoginWork(environment: WorkEnvironment) : AbstractApiRequestWork<Any, LoginResponseVo>(environment) {
        override fun onPrepareRequestCall(): ApiRequestCall<LoginResponseVo> {
            val context = workEnvironment.context
            return ApiAuth().setAsLogin(SynoLoginUtil.getAuthSessionName(context), context.getString(R.string.app_name), workEnvironment.generateReLoginData())
        }

        override fun onHandleResponse(responseVo: LoginResponseVo) {
            workEnvironment.updateLoginResponseData(LoginResponseData(responseVo.data?.did))
        }

        override fun dependsOnLogin() = false
    }

    /**
     * Logs in again, its password encrypted, when a work finds its session lost; a web login (Noise keys,
     * no password) resumes its session through the login library instead, and the environment takes its cookies.
     */
    private object ReLogin : ConnectionRecoverer {
        override fun recover(workEnvironment: WorkEnvironment, listener: ConnectionRecoverer.Listener) {
            val login = workEnvironment.generateReLoginData()
            val noise = login.noise
            val conn = BCLoginManager.getConnectionManager(workEnvironment.context)
            if (login.password.isNullOrBlank() && noise != null && conn != null) {
                try {
                    runBlocking { CodeAuthHelper.resumeSession(conn, noise, login.account, SynoLoginUtil.getAuthSessionName(conn.context)) }
                    conn.copyCookiesTo(workEnvironment)
                    listener.onSuccess()
                } catch (e: Exception) {
                    listener.onFailed(e)
                }
                return
            }
            val work = SecureApiRequestWork<Any>(workEnvironment, ReLoginWork(workEnvironment))
            work.doWork()
            if (work.isSuccess) listener.onSuccess() else listener.onFailed(work.exception)
        }
    }

    companion object {
        private const val PREF_NAME = "bc_work_environment"
        private const val KEY_OBJECT_FILE_NAME = "object_file_name"

        private var environment: BCWorkEnvironment? = null

        /** The login's session cookies (id, _SSID, ...) of the station, handed to the environment's own store. */
        private fun ConnectionManager.copyCookiesTo(env: WorkEnvironment) =
            JavaNetCookieJar(env.httpClient.cookieHandler).saveFromResponse(baseUrl, clearableCookieJar.loadForRequest(baseUrl))

        /** At the app's start: saved connections are of the current format, and lost sessions log in again. */
        @JvmStatic
        fun initialize(context: Context) {
            ConnectionFileEncryptHelper(context).initVersion(null)
            ConnectionRecoverManager.initialize(ReLogin)
        }

        /**
         * The environment of the logged-in station, or null when nobody is logged in: the one kept from
         * an earlier run if it is of the same address and account, else a new one from the saved login.
         */
        @JvmStatic
        @Synchronized
        fun get(context: Context): BCWorkEnvironment? {
            val login = BCLoginManager.getLoginData(context) ?: return null
            val baseUrl = login.baseUrl ?: return null
            environment?.takeIf { it.isLogin && it.isOf(login) }?.let { return it }
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val kept = prefs.getString(KEY_OBJECT_FILE_NAME, null)?.let {
                try {
                    BCWorkEnvironment(context, ConnectionDataStore(context, it))
                } catch (e: ConnectionDataNotFoundException) {
                    null
                }
            }
            return (kept?.takeIf { it.isOf(login) } ?: BCWorkEnvironment(context, ConnectionDataStore(context)).apply {
                clearAllConnectionInfo()
                setConnection(ConnectData(login.userInputAddress, login.isHttps, URL(baseUrl.toString().removeSuffix("/"))))
                updateLoginData(WorkLoginData(login.userInputAddress, login.account, login.isHttps, password = login.password, noise = login.noise))
                setLoginSuccess(true)
                WebApiInfoCache.get(context, CookieUtil.getCookieName(baseUrl, login.account, context))?.let { apiManager.setKnownApiVosAndMeta(it.webApiInfo, null) }
                BCLoginManager.getConnectionManager(context)?.copyCookiesTo(this)
                prefs.edit().putString(KEY_OBJECT_FILE_NAME, connectionDataStore.objectFileName).apply()
            }).also { environment = it }
        }

        /** The login was left: its environment is cleared and no longer kept, so the next get() makes one from the next login. */
        @JvmStatic
        @Synchronized
        fun clear(context: Context) {
            environment?.let { ConnectionClearWork(it).doWork() }
            environment = null
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(KEY_OBJECT_FILE_NAME).apply()
        }
    }
}
