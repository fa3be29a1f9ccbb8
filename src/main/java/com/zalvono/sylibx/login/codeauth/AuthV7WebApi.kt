/*
 * Builds and posts the SYNO.API.Auth version 7 requests through a Retrofit service that the given
 * ConnectionManager creates. Each public function fills a request class. Its @ApiName, @Method and
 * @Version fields name the call, and its @Param and @ParamMap fields carry the form values. The
 * URL path comes from conn.getPath. The Deferred variants suit coroutine callers, and resumeCall
 * returns a plain Call. Answers come back as BaseDataVo wrapping AuthV7Vo or ResumeVo.
 */
package com.zalvono.sylibx.login.codeauth

import com.google.gson.annotations.SerializedName
import com.zalvono.sylibx.apivo.vo.base.BaseDataVo
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.syhttp3.util.CgiEncryption
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.retrofitConverter.ApiName
import com.zalvono.sylibx.webapi.retrofitConverter.Method
import com.zalvono.sylibx.webapi.retrofitConverter.Param
import com.zalvono.sylibx.webapi.retrofitConverter.ParamMap
import com.zalvono.sylibx.webapi.retrofitConverter.Version
import kotlinx.coroutines.Deferred
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * SYNO.API.Auth version 7: logins that carry a Noise handshake (password or web-login code), resume
 * and suspend. The bodies are DSM forms that start with api, method and version, so a resume reads
 * "api=SYNO.API.Auth&method=resume..." as AuthResumeInterceptor expects.
 */
object AuthV7WebApi {
    private const val API_NAME = "SYNO.API.Auth"
    private const val VERSION = 7
    /**
     * client_time is sent in whole seconds, for example 123456 ms divided by this gives 123.
     */
    private const val MILLISECONDS_PER_SECOND = 1000

    /** A password login; account and password go encrypted under the server's cipher field. */
    fun authAsync(conn: ConnectionManager, cgiEncryption: CgiEncryption, account: String, password: String, ikMessage: String, session: String): Deferred<BaseDataVo<AuthV7Vo>> {
        // Only the value of the first returned pair is sent, under the field name that cipherText
        // gives.
        val encrypted = cgiEncryption.encryptFromParamList(listOf(Pair("account", account), Pair("passwd", password)))
        // When cipherText is null the map is empty, and the body then holds no account or password
        // fields.
        val cipher = cgiEncryption.cipherText?.let { mapOf(it to encrypted[0].second) } ?: emptyMap()
        return service(conn).loginAsync(conn.getPath(API_NAME), Login(cipher = cipher, ikMessage = ikMessage, session = session))
    }

    /** The web login's code exchange: the code, the PKCE verifier and the first IK message. */
    fun authAsync(conn: ConnectionManager, code: String, codeVerifier: String, ikMessage: String, session: String, did: String?): Deferred<BaseDataVo<AuthV7Vo>> =
        service(conn).loginAsync(conn.getPath(API_NAME), Login(code = code, codeVerifier = codeVerifier, ikMessage = ikMessage, session = session, did = did))

    /**
     * The ResumeVo answer holds a sid and a kk_message field.
     */
    fun resumeAsync(connectionManager: ConnectionManager, kkMessage: String, account: String, session: String, did: String?): Deferred<BaseDataVo<ResumeVo>> =
        service(connectionManager).resumeAsync(connectionManager.getPath(API_NAME), Resume(kkMessage, account, session, did))

    /**
     * It sends the same request as resumeAsync, but as a Retrofit Call that the caller executes or
     * enqueues itself.
     */
    fun resumeCall(conn: ConnectionManager, message: String, account: String, session: String, did: String?): Call<BaseDataVo<ResumeVo>> =
        service(conn).resumeCall(conn.getPath(API_NAME), Resume(message, account, session, did))

    /**
     * The data type of the answer is left open, so callers get no typed payload.
     */
    fun suspendAsync(conn: ConnectionManager, session: String): Deferred<BaseDataVo<*>> =
        service(conn).suspendAsync(conn.getPath(API_NAME), Suspend(session))

    /**
     * The service is requested from the given connection on every call, so each request follows
     * that connection.
     */
    private fun service(conn: ConnectionManager) = conn.createApiService(Services::class.java)

    /**
     * Its defaults let one class serve both logins. A password login fills cipher, and a code
     * login fills code, codeVerifier and did. clientTime is taken when the object is built.
     */
    class Login(
        @ParamMap val cipher: Map<String, String> = emptyMap(),
        @Param val code: String? = null,
        @Param @SerializedName("code_verifier") val codeVerifier: String? = null,
        @Param @SerializedName("ik_message") val ikMessage: String,
        @Param val session: String,
        @Param @SerializedName("device_id") val did: String? = null,
        @Param @SerializedName("client_time") val clientTime: Long = System.currentTimeMillis() / MILLISECONDS_PER_SECOND,
    ) {
        @ApiName val api = API_NAME
        @Method val method = "login"
        @Version val version = VERSION
    }

    class Resume(
        @Param @SerializedName("kk_message") val kkMessage: String,
        @Param val account: String,
        @Param val session: String,
        @Param @SerializedName("device_id") val did: String?,
    ) {
        @ApiName val api = API_NAME
        @Method val method = "resume"
        @Version val version = VERSION
    }

    class Suspend(@Param val session: String) {
        @ApiName val api = API_NAME
        @Method val method = "suspend"
        @Version val version = VERSION
    }

    /**
     * All four calls POST to webapi/<path>. The body class decides which method the form names.
     */
    private interface Services {
        @POST("webapi/{path}")
        fun loginAsync(@Path("path") path: String, @Body body: Login): Deferred<BaseDataVo<AuthV7Vo>>

        @POST("webapi/{path}")
        fun resumeAsync(@Path("path") path: String, @Body body: Resume): Deferred<BaseDataVo<ResumeVo>>

        @POST("webapi/{path}")
        fun resumeCall(@Path("path") path: String, @Body body: Resume): Call<BaseDataVo<ResumeVo>>

        @POST("webapi/{path}")
        fun suspendAsync(@Path("path") path: String, @Body body: Suspend): Deferred<BaseDataVo<Any>>
    }

    class AuthV7Vo(
        val sid: String? = null,
        @SerializedName("device_id") val deviceId: String? = null,
        @SerializedName("is_portal_port") val isPortalPort: Boolean = false,
        @SerializedName("ik_message") val ikMessage: String? = null,
    ) {
        fun toAuthVo(): AuthVo = AuthVo.from(this)
    }

    class ResumeVo(
        val sid: String? = null,
        @SerializedName("kk_message") val kkMessage: String? = null,
    )
}
