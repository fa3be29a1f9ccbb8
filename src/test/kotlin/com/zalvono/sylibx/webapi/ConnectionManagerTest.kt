package com.zalvono.sylibx.webapi

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.franmontiel.persistentcookiejar.persistence.SerializableCookie
import com.google.gson.Gson
import com.zalvono.device.AndroidKeyStoreStandIn
import com.zalvono.nas.NasApi
import com.zalvono.nas.NasServer
import com.zalvono.sylibx.apivo.vo.ApiInfoVo
import com.zalvono.sylibx.apivo.vo.base.BaseDataVo
import com.zalvono.sylibx.syhttp3.events.RelayEvent
import com.zalvono.sylibx.syhttp3.events.RelayEventManager
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import com.zalvono.sylibx.webapi.api.ApiInfoWebApi
import com.zalvono.sylibx.webapi.retrofitConverter.ApiName
import com.zalvono.sylibx.webapi.retrofitConverter.Method
import com.zalvono.sylibx.webapi.retrofitConverter.Version
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import com.zalvono.sylibx.webapi.util.CookieUtil
import java.io.IOException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

@RunWith(RobolectricTestRunner::class)
class ConnectionManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val nas = NasServer()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        nas.register(listOf(NasApi("SYNO.Entry.Request", "entry.cgi", 1, 2), NasApi("SYNO.Test.Api", "test.cgi", 1, 3)))
        nas.start()
    }

    @After
    fun tearDown() = nas.stop()

    /**
     * Both the base URL and the server id come from nas.address, so every manager made here points
     * at the same server.
     */
    private fun connect(account: String = "admin") =
        ConnectionManager(context, "http://${nas.address}/".toHttpUrl(), account, nas.address)

    /**
     * The three annotations mark the fields that the DSM converter writes out as the form fields
     * api, method and version.
     */
    class Request(@ApiName val api: String, @Method val method: String, @Version val version: Int)

    interface RequestService {
        // The placeholder takes the cgi file name, so "entry.cgi" is sent to /webapi/entry.cgi, as
        // the interceptor test records.
        @POST("webapi/{path}")
        fun callAsync(@Path("path") path: String, @Body body: Request): Deferred<BaseDataVo<Any>>
    }

    @Test
    fun queriesTheApiTableCachesAndRestoresIt() {
        val events = mutableListOf<RelayEvent>()
        val callback = object : RelayEventManager.Callback {
            override suspend fun onEvent(event: RelayEvent) {
                events += event
            }
        }
        // The callback is registered before the first request, so the relay events from the ping
        // are collected.
        RelayEventManager.addCallback(callback)
        val conn = connect()
        // A new manager knows no API until the table has been queried or restored.
        assertFalse(conn.containApi("SYNO.Test.Api"))

        runBlocking {
            // Validating the ping result first makes the test fail with a WebApiException if the
            // server is not answering properly.
            conn.validate(ApiInfoWebApi.pingAsync(conn).await())
            conn.checkAndQueryAllAsync()
        }

        assertEquals("test.cgi", conn.getPath("SYNO.Test.Api"))
        // Asking for version 2 gives 2, but asking for 4 gives the third argument, 1, instead.
        assertEquals(2, conn.getApiMaxVersion("SYNO.Test.Api", 2, 1))
        assertEquals(1, conn.getApiMaxVersion("SYNO.Test.Api", 4, 1))
        // the relay recorded a direct connection by IP and told the callbacks
        assertEquals(1, RelayUtil.getConnectivity(RelayRecordKey.getInstance("127.0.0.1", false)))
        // Idling the main looper runs any queued work, so events that were posted there are in the
        // list before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        RelayEventManager.removeCallback(callback)
        val proceed = events.filterIsInstance<RelayEvent.Interceptor.RequestProceed>().last()
        assertTrue(proceed.serverId == "127.0.0.1" && proceed.isSuccess && proceed.record?.connectivity == 1)

        // With the server stopped, the lookup below can only succeed if the table was restored
        // from storage.
        nas.stop()
        val restored = connect()
        runBlocking { restored.checkAndQueryAllAsync() } // known from the cache: nothing is sent
        assertEquals("test.cgi", restored.getPath("SYNO.Test.Api"))
        // After clearData, a fresh manager for the same account no longer finds the cached table.
        restored.clearData()
        assertFalse(connect().containApi("SYNO.Test.Api"))
    }

    @Test
    fun anErrorCodeFromTheServerBecomesItsMessage() {
        val conn = connect()
        val vo = runBlocking {
            // Sending an unknown API name through entry.cgi gets an error reply from the server,
            // not a transport failure.
            conn.createApiService(RequestService::class.java).callAsync("entry.cgi", Request("SYNO.No.Such", "get", 1)).await()
        }

        val e = assertThrows(WebApiException::class.java) { conn.validate(vo) }

        assertEquals(WebApiErrorCode.WEBAPI_ERR_NO_SUCH_API, e.webApiErrorCode)
        // The no-such-API code is shown with the login no-privilege message.
        assertEquals(context.getString(R.string.error__login__no_privilege), e.getMessage(context))
    }

    @Test
    fun anInterceptorAddedLaterReachesTheServicesMadeBefore() {
        val conn = connect()
        conn.createApiService(RequestService::class.java)
        val seen = mutableListOf<String>()
        // The interceptor records each request path and passes the request on unchanged; a single
        // entry proves that exactly one request went through it.
        conn.addInterceptor { chain -> seen += chain.request().url.encodedPath; chain.proceed(chain.request()) }
        runBlocking { conn.createApiService(RequestService::class.java).callAsync("entry.cgi", Request("SYNO.Test.Api", "get", 1)).await() }
        assertEquals(listOf("/webapi/entry.cgi"), seen)
    }

    @Test
    fun cookiesAreKeptEncryptedPerServerAndAccount() {
        val url = "http://${nas.address}/".toHttpUrl()
        // The expiry, 3,600,000 ms or one hour ahead, makes the cookie persistent, so the jar
        // stores it and does not only cache it.
        val cookie = Cookie.Builder().name("id").value("session-1").hostOnlyDomain("127.0.0.1")
            .expiresAt(System.currentTimeMillis() + 3_600_000).build()
        connect().clearableCookieJar.saveFromResponse(url, listOf(cookie))

        assertEquals(listOf("session-1"), connect().clearableCookieJar.loadForRequest(url).map { it.value })
        // A cookie saved for "admin" is not visible to "guest", because each account has its own
        // store.
        assertTrue(connect("guest").clearableCookieJar.loadForRequest(url).isEmpty())
        val stored = context.getSharedPreferences(CookieUtil.getCookieName(url, "admin", context), Context.MODE_PRIVATE).all
        // The one stored value must not equal the plain encoding, which shows it was written in
        // some other, encoded form.
        assertNotEquals(SerializableCookie().encode(cookie), stored.values.single())
        // a cookie that the key store could not encrypt was kept plain: it is still read
        val plain = Cookie.Builder().name("did").value("device-1").hostOnlyDomain("127.0.0.1").expiresAt(cookie.expiresAt).build()
        // A value is written straight to the store in plain form under the key the persistor would
        // use.
        context.getSharedPreferences(CookieUtil.getCookieName(url, "admin", context), Context.MODE_PRIVATE).edit()
            .putString(EncryptedSharedPrefsCookiePersistor.createCookieKey(plain), SerializableCookie().encode(plain)).commit()
        assertEquals(setOf("session-1", "device-1"), connect().clearableCookieJar.loadForRequest(url).map { it.value }.toSet())

        CookieUtil.removeCookie(context, url.toString(), "admin")
        assertTrue(connect().clearableCookieJar.loadForRequest(url).isEmpty())
    }

    @Test
    fun validateAndLookupRules() {
        val conn = connect()
        fun vo(json: String) = Gson().fromJson(json, BaseDataVo::class.java)
        // The helper returns only the numeric code of the exception that validate throws.
        fun code(vo: BaseDataVo<*>?) = assertThrows(WebApiException::class.java) { conn.validate(vo) }.code

        // A missing response gives 11000, an error code beats success:true (105), a response with
        // no success flag gives 100, and success:true on its own passes.
        assertEquals(11000, code(null))
        assertEquals(105, code(vo("""{"success":true,"error":{"code":105}}""")))
        assertEquals(100, code(vo("""{"data":{}}""")))
        conn.validate(vo("""{"success":true}"""))

        // An API entry with a null path falls back to entry.cgi.
        conn.setWebApiInfo(mapOf("SYNO.No.Path" to ApiInfoVo(2, 1, null)))
        assertEquals("entry.cgi", conn.getPath("SYNO.No.Path"))
        // SYNO.API.Info resolves to query.cgi even though it is not in the table.
        assertEquals("query.cgi", conn.getPath("SYNO.API.Info"))
        assertEquals("Unsupported API: SYNO.Other", assertThrows(IOException::class.java) { conn.getPath("SYNO.Other") }.message)
    }

    @Test
    fun errorCodeMappingRules() {
        val system = context.getString(R.string.error_system)
        // An unmapped code such as 9999 gets the generic system message with the number in
        // brackets and maps to WEBAPI_ERR_UNKNOWN.
        assertEquals("$system [9999]", WebApiException(9999).getMessage(context))
        assertEquals(WebApiErrorCode.WEBAPI_ERR_UNKNOWN, WebApiException(9999).webApiErrorCode)
        // Code 103 also gets the generic message, but 404 has its own OTP message.
        assertEquals("$system [103]", WebApiException(103).getMessage(context))
        assertEquals(context.getString(R.string.error__login__otp_incorrect), WebApiException(404).getMessage(context))
        assertTrue(WebApiErrorCode.WEBAPI_AUTH_ERR_OTP_ENFORCED0.isOtpError() && !WebApiErrorCode.WEBAPI_AUTH_ERR_INVALID.isOtpError())
        assertTrue(WebApiErrorCode.WEBAPI_LDAP_ERR_ACCOUNT_LOCKED.isAuthError() && !WebApiErrorCode.WEBAPI_ERR_VOLUME_IS_FULL.isAuthError())
    }
}
