/*
 * Runs LoginManager's password, web, suggested-connection, session-resume and logout flows against
 * a local NasServer. The server's auth object exposes sessions, Noise devices and OTP codes for
 * the checks. One object implements all three handler interfaces and turns each callback into a
 * (kind, value) pair on a blocking queue. next polls that queue while running the main looper and
 * fails on the wrong kind. A web login takes the steps checkSupportWebLogin, launchWebLogin, a
 * browser sign-in and doCodeAuth, in that order.
 */
package com.zalvono.sylibx.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.zalvono.device.AndroidKeyStoreStandIn
import com.zalvono.nas.NasServer
import com.zalvono.sylib.trustdevice.TrustDeviceManager
import com.zalvono.sylibx.apivo.vo.ApiInfoVo
import com.zalvono.sylibx.login.api.DeskTimeoutApi
import com.zalvono.sylibx.login.codeauth.AuthResumeInterceptor
import com.zalvono.sylibx.login.interfaces.LoginHandler
import com.zalvono.sylibx.login.interfaces.LogoutHandler
import com.zalvono.sylibx.login.interfaces.WebLoginHandler
import com.zalvono.sylibx.login.logout.RetryLogoutManager
import com.zalvono.sylibx.login.logout.RetryLogoutRepository
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.throwable.LoginRevokedException
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.EncryptedSharedPrefsCookiePersistor
import com.zalvono.sylibx.webapi.throwable.WebApiException
import com.zalvono.sylibx.webapi.util.CookieUtil
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The login jobs through LoginManager against the NAS stand-in, as the login screens call it. */
@RunWith(RobolectricTestRunner::class)
class LoginManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val nas = NasServer()
    /**
     * SupervisorJob keeps one failing login job from cancelling the others; tearDown cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Callbacks in the order they arrive, from any thread, as kind and value.
     */
    private val events = LinkedBlockingQueue<Pair<String, Any?>>()
    private val handler = object : LoginHandler, LogoutHandler, WebLoginHandler {
        // Both validation hooks accept everything, so only the server decides whether a login
        // succeeds.
        override fun validateQueryAll(allAPIs: Map<String, ApiInfoVo>, loginData: LoginData) {}
        override suspend fun validateAfterAuthenticated(conn: ConnectionManager, loginData: LoginData) {}
        override fun onOtpError(exception: WebApiException, loginData: LoginData, supportTrustDevice: Boolean) {
            events += "otp" to (exception.code to supportTrustDevice)
        }
        override fun onLoginSuccess(authVo: AuthVo, loginData: LoginData) { events += "success" to (authVo to loginData) }
        override fun onSuggestConn(authVo: AuthVo, loginData: LoginData, url: String) { events += "suggest" to Triple(authVo, loginData, url) }
        override fun onLoginFail(e: Exception, loginData: LoginData?) { events += "fail" to e }
        override fun onLoginCancel() { events += "cancel" to null }
        override fun onLogoutSuccess(loginData: LoginData) { events += "logout" to loginData }
        override fun onLogoutFail(exception: Exception, loginData: LoginData) { events += "logoutFail" to exception }
        // Web login is always reported as supported.
        override suspend fun isSupportWebLogin(conn: ConnectionManager) = true
        override fun onCheckWebLoginSuccess(isSupport: Boolean, urlForAmfa: Boolean) { events += "webCheck" to (isSupport to urlForAmfa) }
    }
    /**
     * Lazy, so the manager is first built inside a test, after setUp has installed the key store
     * and started the server.
     */
    private val manager by lazy { LoginManager(context, scope, handler, handler, handler) }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        nas.start()
    }

    @After
    fun tearDown() {
        // The scope is cancelled before the server stops, so running login jobs end first.
        scope.cancel()
        nas.stop()
    }

    /** The next callback of the handler; the main looper runs meanwhile (some come on Main). */
    @Suppress("UNCHECKED_CAST")
    private fun <T> next(kind: String): T {
        // A 20 second deadline with 20 ms polls; the main looper runs between polls because some
        // callbacks are posted to Main.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val event = events.poll(20, TimeUnit.MILLISECONDS) ?: continue
            // The first event must be of the expected kind; otherwise the test fails with the
            // event as its message.
            assertEquals(event.toString(), kind, event.first)
            return event.second as T
        }
        // fail throws; the throw after it only gives the function its return type.
        fail("no $kind")
        throw AssertionError()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // The condition is checked once more after the loop, so a timeout fails through
        // assertTrue.
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    private fun passwordLogin(account: String, password: String) = LoginData(nas.address, account, false, password = password)

    /** The app's cookie jar, holding the cookies of the login (as SwitchAccountManager copies them). */
    private fun appJar(name: String) = manager.copyCookie(name).let { PersistentCookieJar(SetCookieCache(), EncryptedSharedPrefsCookiePersistor(context, name)) }

    /** Web login as the login screen runs it: check, open the page, sign in there, hand the redirect back. */
    private fun webLogin(restore: Boolean = false): Pair<String, Any?> {
        // The check needs only the address, so the account is left empty.
        manager.checkSupportWebLogin(LoginData(nas.address, "", false))
        assertEquals(true to true, next<Pair<Boolean, Boolean>>("webCheck"))
        var intent: Intent? = null
        // The launcher only records the intent; the login page URL is the data of the authIntent
        // extra inside it.
        manager.launchWebLogin(object : ActivityResultLauncher<Intent>() {
            override val contract: ActivityResultContract<Intent, *> = ActivityResultContracts.StartActivityForResult()
            override fun launch(input: Intent, options: ActivityOptionsCompat?) { intent = input }
            override fun unregister() {}
        })
        @Suppress("DEPRECATION")
        val page = intent!!.getParcelableExtra<Intent>("authIntent")!!.data.toString()
        val redirect = WebLoginBrowser.signIn(context, page, "admin", "admin123")
        // restore: the app was ended while the browser was open, its state saved and restored
        val finisher = if (restore) LoginManager(context, scope, handler, handler, handler).apply { restoreSavedState(manager.savedState) } else manager
        finisher.doCodeAuth(Uri.parse(redirect))
        // Returns the first callback of any kind, so callers can receive success or suggest.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            return events.poll(20, TimeUnit.MILLISECONDS) ?: continue
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun webSession(restore: Boolean = false): Pair<AuthVo, LoginData> = webLogin(restore).let { (kind, result) ->
        assertEquals("success", kind)
        result as Pair<AuthVo, LoginData>
    }

    @Test
    fun passwordLoginWrongPasswordAndOtpWithTrustedDevice() {
        manager.createNewConnection(passwordLogin("admin", "wrong"))
        // A wrong password fails with code 400.
        assertEquals(400, next<WebApiException>("fail").code)

        manager.createNewConnection(passwordLogin("admin", "admin123"))
        val (authVo, loginData) = next<Pair<AuthVo, LoginData>>("success")
        assertEquals("admin", nas.auth.sessions[authVo.sid]!!.account)
        // The session belongs to admin, and baseUrl is built from the server address with a
        // trailing slash.
        assertEquals("http://${nas.address}/", loginData.baseUrl.toString())

        val twoStep = passwordLogin("twostep", "twostep123").apply { isTrustDevice = true }
        manager.createNewConnection(twoStep)
        // The two-step account asks for a code with 403 and reports trusted-device support.
        assertEquals(403 to true, next<Pair<Int, Boolean>>("otp"))
        // the code is typed once the login that asked for it has ended (it cancels the scope's work after onOtpError)
        waitFor { scope.coroutineContext[Job]!!.children.none() }
        // The code is computed from the account's OTP secret on the server.
        twoStep.otpCode = nas.auth.otpCode(nas.auth.accounts["twostep"]!!.otpSecret!!)
        manager.createNewConnection(twoStep)
        val did = next<Pair<AuthVo, LoginData>>("success").first.did
        assertEquals(did, TrustDeviceManager.getInstance(context).getDeviceId("127.0.0.1", "twostep"))
        // the trusted device signs in without a code
        twoStep.otpCode = null
        manager.createNewConnection(twoStep)
        next<Pair<AuthVo, LoginData>>("success")
    }

    @Test
    fun webLoginExchangesTheCodeForANoiseSession() {
        WebLoginBrowser.install(context)
        val (authVo, loginData) = webSession(restore = true)
        assertEquals("admin", loginData.account)
        assertEquals("admin", nas.auth.sessions[authVo.sid]!!.account)
        val noise = loginData.noise!!
        // The Noise data shares the login's did, and the server lists that device under admin.
        assertEquals(authVo.did, noise.did)
        assertEquals("admin", nas.auth.noiseDevices[noise.did]!!.first)
    }

    @Test
    fun suggestedConnectionDeniedThenAccepted() {
        WebLoginBrowser.install(context)
        // The suggested URL uses localhost, so web logins end in a suggest callback instead of
        // success.
        val suggested = "http://localhost:${nas.port}"
        nas.auth.suggestUrl = suggested
        val (_, denied) = webLogin()
        val (authVo, loginData, url) = denied as Triple<*, *, *>
        assertEquals(suggested, url)
        manager.denySuggestConn(authVo as AuthVo, loginData as LoginData)
        // Denying finishes the login on the address the user entered.
        assertEquals(nas.address, next<Pair<AuthVo, LoginData>>("success").second.userInputAddress)

        val (_, accepted) = webLogin()
        val (authVo2, loginData2) = accepted as Triple<*, *, *>
        manager.acceptSuggestConn(authVo2 as AuthVo, loginData2 as LoginData, suggested)
        val (newAuth, newLogin) = next<Pair<AuthVo, LoginData>>("success")
        // Accepting moves baseUrl to the suggested URL with a trailing slash and opens an admin
        // session there.
        assertEquals("$suggested/", newLogin.baseUrl.toString())
        assertEquals("admin", nas.auth.sessions[newAuth.sid]!!.account)
    }

    @Test
    fun expiredSessionIsResumedAndTheRequestRetried() {
        WebLoginBrowser.install(context)
        val (_, loginData) = webSession()
        val baseUrl = loginData.baseUrl!!
        // The login's cookies are copied under the name CookieUtil gives for this baseUrl and
        // account.
        manager.copyCookie(CookieUtil.getCookieName(baseUrl, loginData.account, context))
        val conn = ConnectionManager(context, baseUrl, loginData.account, loginData.userInputAddress)
        // The interceptor holds the Noise data it needs to resume an expired session.
        conn.addInterceptor(AuthResumeInterceptor(conn, loginData.account, loginData.noise!!, SynoLoginUtil.getAuthSessionName(context)))
        runBlocking { conn.validate(DeskTimeoutApi.checkAsync(conn).await()) }
        // All sessions are dropped on the server, so the second check only succeeds through a
        // resume, leaving exactly one session.
        nas.auth.sessions.clear()
        runBlocking { conn.validate(DeskTimeoutApi.checkAsync(conn).await()) }
        assertEquals(1, nas.auth.sessions.size)
    }

    @Test
    fun suspendLogoutAndAFailedNoiseLogoutRetried() {
        manager.createNewConnection(passwordLogin("admin", "admin123"))
        val (authVo, loginData) = next<Pair<AuthVo, LoginData>>("success")
        // suspend logs the session out on the server and reports logout.
        manager.suspend(loginData, appJar("app"))
        next<LoginData>("logout")
        assertFalse(nas.auth.sessions.containsKey(authVo.sid))

        manager.createNewConnection(passwordLogin("admin", "admin123"))
        val (_, second) = next<Pair<AuthVo, LoginData>>("success")
        val jar = appJar("app")
        manager.logout(second, jar)
        next<LoginData>("logout")
        assertTrue(nas.auth.sessions.isEmpty())
        // The jar is emptied asynchronously, hence the wait.
        waitFor { jar.loadForRequest(second.baseUrl!!).isEmpty() }

        // the station is out of reach: the Noise session's logout is queued, then retried
        WebLoginBrowser.install(context)
        val (_, webLogin) = webSession()
        val noise = webLogin.noise!!
        // With the server unreachable the logout fails and the Noise login is queued in
        // RetryLogoutRepository.
        nas.unreachable = true
        manager.logout(webLogin, appJar("app"))
        next<Exception>("logoutFail")
        val repository = RetryLogoutRepository(context)
        assertEquals(noise, repository.getAll().single().loginData.noise)
        nas.unreachable = false
        // Once the server is reachable again, the retry empties the queue and the server drops the
        // Noise device.
        RetryLogoutManager.retryLogout(context, scope)
        waitFor { repository.getAll().isEmpty() }
        assertFalse(nas.auth.noiseDevices.containsKey(noise.did))

        // the logged-out Noise login cannot be resumed any more
        manager.resumeConnection(webLogin.copy(noise = noise))
        assertTrue(next<Exception>("fail") is LoginRevokedException)
    }

    @Test
    fun retryLogoutGivesUpAtTheTenthFailure() {
        val repository = RetryLogoutRepository(context)
        val loginData = LoginData(nas.address, "admin", false, baseUrl = okhttp3.HttpUrl.Builder().scheme("http").host("127.0.0.1").port(nas.port).build(),
            noise = com.zalvono.sylibx.login.codeauth.NoiseData("pk", "sk", "rs", "did"))
        // A Noise login is queued directly in the repository without logging in first.
        repository.add(loginData, null)
        nas.unreachable = true
        runBlocking { RetryLogoutManager(context).retryLogout(context) }
        // One failed retry leaves retryTime at 1.
        assertEquals(1, repository.getAll().single().retryTime)
        // Eight more recorded failures make nine; the next failed retry is the tenth, and the
        // entry is dropped.
        repeat(8) { repository.recordRetryLogoutFail(repository.getAll().single()) }
        runBlocking { RetryLogoutManager(context).retryLogout(context) }
        assertTrue(repository.getAll().isEmpty())
    }
}
