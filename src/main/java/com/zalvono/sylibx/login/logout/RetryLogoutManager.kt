/*
 * Keeps a stored list of sessions whose logout failed and retries them until each succeeds, is
 * found to be unresumable, or fails too often. The companion's retryLogout launches a pass on the
 * IO dispatcher under a shared mutex, and the pass walks every record from RetryLogoutRepository.
 * A record that switch-account still returns noise for is dropped without a network call; every
 * other record goes through doLogout. doLogout builds a fresh ConnectionManager over a cleared
 * cookie jar, then removes the record or raises its failure count, and retryLogoutLater is how
 * records enter the list.
 */
package com.zalvono.sylibx.login.logout

import android.content.Context
import android.util.Log
import com.franmontiel.persistentcookiejar.ClearableCookieJar
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import com.zalvono.sylibx.login.LoginManager
import com.zalvono.sylibx.login.WebApiLoginManager
import com.zalvono.sylibx.login.api.DeskTimeoutApi
import com.zalvono.sylibx.login.codeauth.AuthResumeInterceptor
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.EncryptedSharedPrefsCookiePersistor
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl

/**
 * This class aim to help us retry logout with limit of 10 times.
 * After reach limit, the record will be deleted.
 *
 * Records whose noise can be found from switch account are removed without logout,
 * refer to LoginManager.getNoiseDataFromSwitchAccount.
 */
class RetryLogoutManager(private val context: Context) {

    private val libCookieName = "cookie-loginmanager"
    /**
     * Cookies are stored encrypted under libCookieName, so every manager instance reads and writes
     * the same stored cookies.
     */
    private val cookiePersistor: CookiePersistor by lazy {
        EncryptedSharedPrefsCookiePersistor(
            context.applicationContext,
            libCookieName
        )
    }

    /**
     * Records in one pass share this jar, which is why doLogout clears it before building each
     * connection.
     */
    private val cookieJar: ClearableCookieJar by lazy {
        PersistentCookieJar(SetCookieCache(), cookiePersistor)
    }

    /**
     * Any exception outside doLogout, such as one from getNoiseDataFromSwitchAccount, removes the
     * record instead of counting it as a failed attempt.
     */
    suspend fun retryLogout(context: Context) {
        val retryLogoutRepository = RetryLogoutRepository(context)
        retryLogoutRepository.getAll().forEach { retryLogoutData ->
            try {
                val switchAccountData =
                    LoginManager.getNoiseDataFromSwitchAccount(retryLogoutData.loginData)
                if (switchAccountData != null) {
                    // processed remove data, just remove
                    removeRetryLogout(context, retryLogoutData.loginData)
                    // Skips only this record; the loop goes on with the next one.
                    return@forEach
                }
                doLogout(retryLogoutData)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w(TAG, "Unexpected error encountered while doing logout, just abort and remove")
                // remove unexpected logout
                removeRetryLogout(context, retryLogoutData.loginData)
            }
        }
    }

    private fun createConnectionManager(
        baseUrl: HttpUrl,
        account: String,
        userInputAddress: String,
        persistentCookieJar: ClearableCookieJar? = null
    ): ConnectionManager {
        return ConnectionManager(context, baseUrl, account, userInputAddress, persistentCookieJar)
    }

    private suspend fun doLogout(retryLogoutData: RetryLogoutData) {
        val loginData = retryLogoutData.loginData
        // If baseUrl or noise is missing, the record is left stored with its failure count
        // unchanged.
        val baseUrl = loginData.baseUrl ?: return
        val noise = loginData.noise ?: return
        val account = loginData.account
        val userInputAddress = loginData.userInputAddress

        // prepare cookie
        // remove all stored cookie before adding it.
        cookieJar.clear()
        val connectionManager = createConnectionManager(
            baseUrl,
            account,
            userInputAddress,
            cookieJar
        )
        // The same session name goes to the resume interceptor and to logout, so both act on one
        // session.
        val authSessionName = SynoLoginUtil.getAuthSessionName(context)
        // we need to add resume interceptor for web api
        connectionManager.addInterceptor(
            AuthResumeInterceptor(connectionManager, loginData.account, noise, authSessionName)
        )

        val webApiLoginManager = WebApiLoginManager(
            context = context,
            connectionManager = connectionManager
        )
        // The steps run in order: query the server's API info, check desk timeout, revoke the
        // authenticator, then log out. A throw at any step skips the rest, and the record is kept
        // or dropped by the catch blocks below.
        try {
            connectionManager.checkAndQueryAllAsync()
            // before logout, call desk timeout check
            DeskTimeoutApi.checkAsync(connectionManager).await()
            // before logout, revoke the authenticator
            LoginManager.getAmfaHelper()?.revoke(context, loginData, connectionManager, retryLogoutData.authenticatorId)
            webApiLoginManager.logout(authSessionName)
            Log.w(
                TAG,
                "Retry logout success (${retryLogoutData.loginData.userInputAddress})"
            )
            removeRetryLogout(
                context = context,
                loginData = loginData
            )
        } catch (e: WebApiException) {
            // An invalid-auth error means the session cannot be resumed, so further retries cannot
            // succeed and the record is removed rather than counted.
            if (e.webApiErrorCode == WebApiErrorCode.WEBAPI_AUTH_ERR_INVALID) {
                // resume failed, abort retry logout
                Log.w(
                    TAG,
                    "Resume failure (${retryLogoutData.loginData.userInputAddress}), abort retry logout"
                )
                removeRetryLogout(
                    context = context,
                    loginData = loginData
                )
            } else {
                e.printStackTrace()
                onLogoutFail(retryLogoutData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onLogoutFail(retryLogoutData)
        } finally {
            // Runs on success and on every failure path, so no connection data carries over to the
            // next record.
            connectionManager.clearData()
        }
    }

    private fun onLogoutFail(retryLogoutData: RetryLogoutData) {
        // retryTime counts earlier failures. With a limit of 10, a record at retryTime 9 fails
        // again, 9 + 1 = 10 is not below the limit, and the record is removed; at retryTime 3 it
        // is stored as failure 4 instead.
        if (retryLogoutData.retryTime + 1 >= LIMIT_RETRY_TIME) {
            // reach limit, just remove it
            Log.w(
                TAG,
                "Reach the limit of retry failure (${retryLogoutData.loginData.userInputAddress})"
            )
            removeRetryLogout(
                context = context,
                loginData = retryLogoutData.loginData
            )
            return
        }
        Log.w(
            TAG,
            "Retry logout fail (${retryLogoutData.loginData.userInputAddress}), ${retryLogoutData.retryTime + 1}"
        )
        recordRetryLogoutFail(
            context = context,
            retryLogoutData = retryLogoutData
        )
    }

    companion object {

        private const val TAG = "RetryLogoutManager"
        /**
         * Passes run one at a time, so two passes never work the same records or clear the shared
         * cookie storage in the middle of each other's logout.
         */
        internal val mutex = Mutex()

        // after 10 times failure, the retry logout is removed
        const val LIMIT_RETRY_TIME = 10

        /**
         * Returns at once; the pass runs in GlobalScope unless the caller supplies a scope.
         */
        fun retryLogout(context: Context, coroutineScope: CoroutineScope = GlobalScope) {
            coroutineScope.launch(Dispatchers.IO) {
                mutex.withLock {
                    RetryLogoutManager(context).retryLogout(context)
                }
            }
        }

        /**
         * @param authenticatorId used for revoke when the retry logout is done.
         */
        fun retryLogoutLater(context: Context, loginData: LoginData, authenticatorId: String? = null) {
            Log.w(TAG, "add retry logout (${loginData.userInputAddress})")
            // authenticatorId is stored with the record and later given to the authenticator
            // revoke before logout.
            RetryLogoutRepository(context).add(loginData, authenticatorId)
        }

        private fun removeRetryLogout(context: Context, loginData: LoginData) {
            RetryLogoutRepository(context).remove(loginData)
        }

        private fun recordRetryLogoutFail(context: Context, retryLogoutData: RetryLogoutData) {
            RetryLogoutRepository(context).recordRetryLogoutFail(retryLogoutData)
        }
    }
}
