/*
 * Runs the app's request works end to end under Robolectric against a NasServer on a local port.
 * CallWork wraps a single ApiRequestCall as a work. Each test drives works through a
 * BCWorkEnvironment that setUp builds from a saved login, a session sid1 on the server and the
 * matching id cookie. Most tests first run the fetch work so that the ApiManager knows the
 * server's APIs. They then run single, secure, batch, compound or proxy works and check results,
 * error codes, server state and written files. restart() clears the environment singleton to mimic
 * a new process.
 */
package com.zalvono.sylibx.syapi.webapi.work

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.bee.cam.domain.auth.BCWorkEnvironment
import com.zalvono.device.AndroidKeyStoreStandIn
import com.zalvono.dscam.R
import com.zalvono.nas.NasAccount
import com.zalvono.nas.NasApi
import com.zalvono.nas.NasServer
import com.zalvono.nas.NasSession
import com.zalvono.nas.infoApis
import com.zalvono.nas.syapi
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.syapi.sns.SnsPairInstance
import com.zalvono.sylibx.syapi.webapi.data.PersonalNotificationSettings
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall
import com.zalvono.sylibx.syapi.webapi.net.exceptions.Common
import com.zalvono.sylibx.syapi.webapi.net.exceptions.NotLoginException
import com.zalvono.sylibx.syapi.webapi.net.exceptions.WebApiErrorException
import com.zalvono.sylibx.syapi.webapi.net.exceptions.WorkException
import com.zalvono.sylibx.syapi.webapi.net.exceptions.interpreters.BaseLoginExceptionInterpreter
import com.zalvono.sylibx.syapi.webapi.request.AbstractApiRequest
import com.zalvono.sylibx.syapi.webapi.request.ApiDesktopTimeout
import com.zalvono.sylibx.syapi.webapi.request.ApiPersonalNotificationMobile
import com.zalvono.sylibx.syapi.webapi.request.ApiPersonalNotificationSetting
import com.zalvono.sylibx.syapi.webapi.request.ApiPersonalNotificationToken
import com.zalvono.sylibx.syapi.webapi.request.ApiRequest
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo
import com.zalvono.sylibx.syapi.webapi.vos.response.DownloadResponseVo
import com.zalvono.sylibx.syapi.webapi.vos.response.PersonalNotificationTokenGetResponseVo
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment
import com.zalvono.sylibx.syapi.webapi.work.executor.CoroutineWorkExecutorFactory
import com.zalvono.sylibx.syapi.webapi.work.handler.SimpleWorkStatusHandler
import com.zalvono.sylibx.syapi.webapi.work.handler.WorkStatusHandler
import java.io.File
import java.io.IOException
import java.net.URI
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A work of one request, as the app writes its works: the answer is its result. */
class CallWork<Vo : BasicResponseVo>(env: WorkEnvironment, private val call: () -> ApiRequestCall<Vo>?) : AbstractApiRequestWork<Vo, Vo>(env) {
    /**
     * answer is set only when onHandleResponse runs, so it stays null for a work that fails before
     * a response arrives.
     */
    var answer: Vo? = null
    /**
     * The lambda runs when the work prepares its call; a lambda that returns null gives a work
     * with no request.
     */
    override fun onPrepareRequestCall(): ApiRequestCall<Vo>? = call()
    override fun onHandleResponse(responseVo: Vo) { answer = responseVo }
    override fun getResult(): Vo? = answer
    /**
     * The handler receives the same answer that getResult returns.
     */
    override fun onSetResult(handler: WorkStatusHandler<Vo>) = handler.setResult(answer)
}

/** The request works (syapi) run through the logged-in station's environment against the NAS stand-in. */
@RunWith(RobolectricTestRunner::class)
class WorksTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own server,
     * started in setUp and stopped in tearDown.
     */
    private val nas = NasServer()
    private val pkg = "com.zalvono.dscam"
    /**
     * This is assigned only after the login, the session and the cookie are all in place.
     */
    private lateinit var env: BCWorkEnvironment

    private fun token() = CallWork(env) { ApiPersonalNotificationToken().setAsGet() }
    private fun pull(target: String) = CallWork(env) { ApiPersonalNotificationMobile().setAsPull(SnsPairInstance(pkg, target)) }
    /**
     * Yields the station's error code, or null for any other exception or for none.
     */
    private fun code(e: Exception?) = (e as? WebApiErrorException)?.webApiError?.errorCode
    /**
     * Worked example: a WebApiErrorException with code 120 gives 120, a success gives 0, and any
     * other failure gives -1.
     */
    private fun outcome(work: AbstractWork<*>) = code(work.exception) ?: if (work.isSuccess) 0 else -1

    /** A new process: the environment kept in memory is gone. */
    private fun restart() = BCWorkEnvironment::class.java.getDeclaredField("environment").apply { isAccessible = true }.set(null, null)

    @Before
    fun setUp() {
        // The key store is set up before saveLogin stores the login data.
        AndroidKeyStoreStandIn.install()
        nas.start()
        val baseUrl = "http://${nas.address}/".toHttpUrl()
        // as a login leaves it: the saved login, and the station's session in the login's cookies
        BCLoginManager.saveLogin(app, LoginData(nas.address, "admin", false, password = "admin123", baseUrl = baseUrl))
        // The server accepts sid1 for admin, matching the cookie saved below, so works run without
        // logging in first.
        nas.auth.sessions["sid1"] = NasSession("admin")
        // Max-Age=86400 keeps the cookie for a day, well past the end of the test.
        BCLoginManager.getConnectionManager(app)!!.clearableCookieJar.saveFromResponse(baseUrl, listOf(Cookie.parse(baseUrl, "id=sid1; Path=/; Max-Age=86400")!!))
        env = BCWorkEnvironment.get(app)!!
        // Only admin's pairing with target t1 exists, so pull("t1") succeeds and pull("t2") fails
        // with code 120.
        nas.syapi.pairings["admin|$pkg|t1"] = emptyMap()
    }

    @After
    fun tearDown() = nas.stop()

    @Test
    fun apiInfoFetchFillsTheApiManager() {
        assertNull(env.apiManager.retrieve("SYNO.Entry.Request"))
        env.generateFetchWebApiWork().doWork()
        // Once the fetch has run, the server's table is known, and it lists notification mobile
        // with a maximum version of 3.
        assertEquals(3, env.apiManager.fetchAPI("SYNO.Personal.Notification.Mobile").maxVersion)
        // a station that left version 1 of the API table behind: the client retries with version 2
        nas.register(listOf(NasApi("SYNO.API.Info", "query.cgi", 2, 2, infoApis[0].methods)))
        // The reset makes the next fetch query the server again instead of reusing the known
        // table.
        env.apiManager.resetKnownAPIsAndMeta()
        env.generateFetchWebApiWork().doWork()
        assertEquals(2, env.apiManager.fetchAPI("SYNO.API.Info").minVersion)
    }

    @Test
    fun anEncryptedRequestReachesTheStationDecrypted() {
        env.generateFetchWebApiWork().doWork()
        val sent = mutableListOf<String>()
        // The interceptor copies each request body as UTF-8 text before passing the request on, so
        // the test can inspect what was actually sent.
        env.httpClient.addInterceptor { chain -> sent += Buffer().also { chain.request().body!!.writeTo(it) }.readUtf8(); chain.proceed(chain.request()) }
        val settings = PersonalNotificationSettings(false, true, true, "gmail", "me@example.com")
        val secure = SecureApiRequestWork<Any>(env, CallWork(env) { ApiPersonalNotificationSetting().setAsSetMobileEnable(pkg, settings, true) })
        secure.doWork()
        assertTrue(secure.isSuccess)
        // The server stored the decrypted values under admin and the package.
        assertEquals(mapOf("mobile_enable" to true, "desktop_enable" to true, "email_enable" to true, "email_provider" to "gmail", "email_recipient" to "me@example.com"),
            nas.syapi.settings["admin|$pkg"])
        // The last body sent carries __cipher but no plain field name.
        assertTrue(sent.last().contains("__cipher=") && !sent.last().contains("mobile_enable"))
        // the cipher is reused for a while: a second encrypted request does not ask for it again
        val get = CallWork(env) { ApiPersonalNotificationSetting().setAsGet(pkg) }
        SecureApiRequestWork<Any>(env, get).doWork()
        assertTrue(get.answer!!.data!!.isMobileEnabled)
        // Across both secure works, the encryption API was asked exactly once.
        assertEquals(1, sent.count { it.contains("api=SYNO.API.Encryption") })
    }

    private class Batch(env: WorkEnvironment, stopWhenError: Boolean, parallel: Boolean, val works: List<AbstractApiRequestWork<*, *>>) :
        AbstractApiBatchWork<Any>(env, stopWhenError, parallel) {
        override fun onPrepareRequestWorkList() = works
        override fun getNonApiErrorPropagateRule() = NonApiErrorPropagateRule.None
        override fun isToStopWhenError() = false
    }

    @Test
    fun compoundBatchAndSequentialWorksGiveTheirResultsAndErrors() {
        env.generateFetchWebApiWork().doWork()
        // a work with no request, a paired target, one not paired (120), then the token
        fun works() = listOf(CallWork<BasicResponseVo>(env) { null }, pull("t1"), pull("t2"), token())
        val sequential = works()
        Batch(env, true, false, sequential).doWork()
        // Sequentially, the null-request work gives -1, t1 succeeds, t2 fails with 120, and the
        // token work then reports 112.
        assertEquals(listOf(-1, 0, 120, 112), sequential.map(::outcome)) // stopped after the failure
        val parallel = works()
        Batch(env, true, true, parallel).doWork()
        // Run in parallel, the token work succeeds despite the failure before it.
        assertEquals(listOf(-1, 0, 120, 0), parallel.map(::outcome))
        assertEquals(nas.syapi.tokens["admin"], (parallel[3].result as PersonalNotificationTokenGetResponseVo).data!!["token"].asString)
        // Code 120 gets the generic system error text followed by the code in brackets.
        assertEquals(app.getString(R.string.error_system) + " [120]", (parallel[2].exception as WebApiErrorException).errorMessage)

        val compound = works()
        val work = SimpleCompoundWork<Any>(env, compound)
        work.doWork()
        assertEquals(listOf(-1, 0, 120, -1), compound.map(::outcome)) // handling stops at the failure
        // The compound work reports the first failure's error as its own.
        assertEquals(120, code(work.exception))

        val secure = SecureApiRequestWork<Any>(env, pull("t2"))
        secure.doWork()
        // A secure work wraps its inner failure in a WorkException, whose exception holds the 120
        // error.
        assertEquals(120, code((secure.exception as WorkException).exception))

        // a proxy work tells its base work's failure, not a result
        val base = pull("t2")
        var told: Exception? = null
        // The proxy runs base and passes base's error to the handler's setException.
        object : AbstractProxyWork<Any>(env) { override fun getBaseWork() = base }
            .doWork(object : SimpleWorkStatusHandler<Any>() { override fun setException(exception: Exception?) { told = exception } })
        assertEquals(120, code(told))
    }

    @Test
    fun desktopTimeoutCheckClearsADisabledRelayTunnel() {
        env.generateFetchWebApiWork().doWork()
        // The login exception is set to the error ApiDesktopTimeout gives for the
        // relay-tunnel-disabled code.
        env.connectionManager.setLoginException(NotLoginException(ApiDesktopTimeout().getError(app, Common.INTERNAL_NETWORK_ERROR.RELAY_TUNNEL_DISABLE.code)))
        val check = DesktopTimeoutCheckWork<Any>(env)
        check.doWork()
        assertTrue(check.isSuccess)
        // A successful check leaves no login exception behind.
        assertNull(env.connectionManager.loginException)
    }

    @Test
    fun logoutEndsTheSession() {
        env.generateFetchWebApiWork().doWork()
        val logout = env.generateLogoutWork()
        logout.doWork()
        assertTrue(logout.isSuccess)
        // Logging out removes sid1 from the server, leaving no sessions.
        assertTrue(nas.auth.sessions.isEmpty())
    }

    @Test
    fun connectionClearForgetsTheConnection() {
        env.generateFetchWebApiWork().doWork()
        ConnectionClearWork(env).doWork()
        // Clearing leaves the environment logged out, empties its API table, leaves no file under
        // filesDir/connections and drops the cached environment, so get returns a new one.
        assertFalse(env.isLogin)
        assertNull(env.apiManager.retrieve("SYNO.Entry.Request"))
        assertFalse(File(app.filesDir, "connections").list().orEmpty().isNotEmpty())
        assertNotSame(env, BCWorkEnvironment.get(app))
    }

    @Test
    fun theConnectionOutlivesARestart() {
        env.generateFetchWebApiWork().doWork()
        restart()
        val again = BCWorkEnvironment.get(app)!!
        assertNotSame(env, again)
        // The API table fetched before the restart is loaded back by the rebuilt environment.
        assertNotNull(again.apiManager.retrieve("SYNO.Entry.Request"))
        val token = CallWork(again) { ApiPersonalNotificationToken().setAsGet() }
        token.doWork()
        assertTrue(token.isSuccess)
        assertEquals(setOf("sid1"), nas.auth.sessions.keys) // the kept session, no new login
    }

    @Test
    fun theStationsCookiesGoBelowTheirPathUntilTheyExpire() {
        // This is a java.net CookieHandler: get returns the headers to send for a URI, and put
        // takes response headers.
        val cookies = env.httpClient.cookieHandler
        fun sent(path: String) = cookies.get(URI("http://${nas.address}$path"), emptyMap())["Cookie"].orEmpty().joinToString()
        cookies.put(URI("http://${nas.address}/webapi/auth.cgi"), mapOf("Set-Cookie" to listOf("did=d1; Path=/webapi")))
        // Path=/webapi path-matches /webapi/entry.cgi but not /webapix/entry.cgi, because the
        // match must end at a slash.
        assertTrue("did=d1" in sent("/webapi/entry.cgi"))
        assertFalse("did=d1" in sent("/webapix/entry.cgi"))
        // the station ends the session cookie: it is not sent any more
        assertEquals("sid1", env.connectionManager.sessionId)
        // A Set-Cookie for id with an expiry date in the past removes the stored id, so sessionId
        // then reads null.
        cookies.put(URI("http://${nas.address}/webapi/auth.cgi"), mapOf("Set-Cookie" to listOf("id=; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT")))
        assertNull(env.connectionManager.sessionId)
    }

    @Test
    fun aLostSessionIsRecoveredAndTheRequestRetried() {
        env.generateFetchWebApiWork().doWork()
        // Clearing the server's sessions invalidates the saved sid1.
        nas.auth.sessions.clear()
        val token = token()
        token.doWork()
        assertTrue(token.isSuccess)
        // The work logged in again and retried, so exactly one new session exists.
        assertEquals(1, nas.auth.sessions.size)
    }

    @Test
    fun aRefusedLoginIsToldByItsMessage() {
        env.generateFetchWebApiWork().doWork()
        nas.auth.sessions.clear()
        // The account's password now differs from the saved admin123, so the re-login is refused.
        nas.auth.accounts["admin"] = NasAccount("admin", "changed")
        token().doWork()
        val refused = env.connectionManager.loginException
        assertTrue(refused.isAuthFail)
        // The refused login stays on the connection manager as its loginException, with the
        // wrong-account-or-password message.
        assertEquals(app.getString(R.string.error__login__wrong_account_password__action), refused.errorMessage)
        assertEquals(app.getString(R.string.error__login__wrong_password__action),
            BaseLoginExceptionInterpreter.generateInstanceForReLogin(app, 0).interpreteNotLoginExceptionForLong(refused))
        val next = token()
        next.doWork()
        assertTrue(next.exception === refused) // later works stop before sending
    }

    /** SYNO.FileStation upload and download, as a caller of the works' transport writes them. */
    private class FileRequest(method: String) : ApiRequest(if (method == "upload") "SYNO.FileStation.Upload" else "SYNO.FileStation.Download") {
        /**
         * The API method is an anonymous Method whose toString gives the same upload or download
         * string that chose the API name.
         */
        init { setApiMethod(object : AbstractApiRequest.Method { override fun toString() = method }) }

        fun upload(folder: String, file: File): ApiRequestCall<BasicResponseVo> {
            putParam("path", folder)
            // The file is added as a parameter named after the file itself, beside the folder
            // path.
            putParam(file.name, file)
            return ApiRequestCall(ApiRequestCall.Type.Upload, this, BasicResponseVo::class.java)
        }

        fun download(path: String, target: File): ApiRequestCall<DownloadResponseVo> {
            putParam("path", path)
            // mDownloadFileName is the path the download is written to.
            mDownloadFileName = target.path
            return ApiRequestCall(ApiRequestCall.Type.Download, this, DownloadResponseVo::class.java)
        }
    }

    @Test
    fun filesGoUpAndComeDownThroughTheWorks() {
        env.generateFetchWebApiWork().doWork()
        // The 5000 bytes cycle through 0 to 255, so any dropped or reordered bytes show in the
        // comparisons below.
        val file = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        val up = CallWork(env) { FileRequest("upload").upload("/video", file) }
        up.doWork()
        assertTrue(up.isSuccess)
        // The server stores the upload under the folder joined with the file name.
        assertArrayEquals(file.readBytes(), nas.syapi.files["/video/clip.mp4"])
        val target = File(app.filesDir, "download/clip.mp4")
        val down = CallWork(env) { FileRequest("download").download("/video/clip.mp4", target) }
        down.doWork()
        assertArrayEquals(file.readBytes(), target.readBytes())
        // The download response reports the full size of 5000 bytes.
        assertEquals(5000L, down.answer!!.downloadVo!!.size)

        // the network drops halfway through a download: the work fails and no cut file is put in place
        env.httpClient.addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // The source passes at most 1000 bytes in total and throws on the next read, cutting
            // the body after 1000 of its 5000 bytes.
            val cut = object : ForwardingSource(response.body!!.source()) {
                var read = 0L
                override fun read(sink: Buffer, byteCount: Long): Long {
                    if (read >= 1000) throw IOException("connection lost")
                    // Each read is capped so the count never passes 1000: a request for 8192 bytes
                    // with 600 already read gets at most 400.
                    return super.read(sink, minOf(byteCount, 1000 - read)).also { read += it }
                }
            }
            // The original content type and length are kept, so the client still expects 5000
            // bytes.
            response.newBuilder().body(cut.buffer().asResponseBody(response.body!!.contentType(), response.body!!.contentLength())).build()
        }
        val cutTarget = File(app.filesDir, "download/cut.mp4")
        val cutDown = CallWork(env) { FileRequest("download").download("/video/clip.mp4", cutTarget) }
        cutDown.doWork()
        assertFalse(cutDown.isSuccess)
        assertFalse(cutTarget.exists())
        // a plain request into a sink tells a station that is gone
        val gone = NasServer().start().apply { stop() }
        // doRequest into a sink throws IOException when nothing listens at the address.
        assertThrows(IOException::class.java) { env.connectionManager.doRequest("http://${gone.address}/", Buffer()) }
    }

    @Test
    fun aWorkTaskHandsItsOutcomeToItsHandlerOnTheMainThread() {
        env.generateFetchWebApiWork().doWork()
        val posted = mutableListOf<PersonalNotificationTokenGetResponseVo?>()
        val handler = object : SimpleWorkStatusHandler<PersonalNotificationTokenGetResponseVo>() {
            override fun onPostResult(result: PersonalNotificationTokenGetResponseVo?) { posted += result }
        }
        // The work task runs the token work and reports its result through the handler's
        // onPostResult.
        CoroutineWorkExecutorFactory.generateWorkTask(token(), handler).execute()
        // The main looper is idled for at most 500 rounds of 10 ms, until a result has been
        // posted.
        repeat(500) { if (posted.isEmpty()) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) } }
        // Exactly one result is posted, and it carries the server's token for admin.
        assertEquals(nas.syapi.tokens["admin"], posted.single()!!.data!!["token"].asString)
    }

    @Test
    fun urlsOfARequestCarryItsFieldsAndTheSession() {
        env.generateFetchWebApiWork().doWork()
        val call = ApiPersonalNotificationSetting().setAsGet(pkg)
        // The fields go URL-encoded in the order api, method, version, then the request's params,
        // with the package's JSON quotes written as %22.
        val url = "http://${nas.address}/webapi/entry.cgi?api=SYNO.Personal.Notification.Settings&method=get&version=1&package=%22com.zalvono.dscam%22"
        assertEquals(url, env.computeUrl(call))
        // With the flag set, _sid is appended, and the session id is also JSON-quoted.
        assertEquals("$url&_sid=%22sid1%22", env.computeUrl(call, true))
    }
}
