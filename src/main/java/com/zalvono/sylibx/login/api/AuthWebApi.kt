/*
 * Builds and sends sign-in and sign-out requests for the server's Auth API as hand-built form
 * bodies. authAsync and authCall share buildAuthRequest, which picks the protocol version,
 * encrypts account and password with CgiEncryption, and adds OTP and trusted-device fields only
 * when they are given and supported; the two differ only in returning a Deferred or a Retrofit
 * Call. logoutAsync sends a plain version 1 form and falls back to auth.cgi when the connection
 * lacks an Auth entry. getVersion and canSupportTrustDevice both read the Auth entry's maxVersion,
 * so device fields are only added when version 6 is sent.
 */
package com.zalvono.sylibx.login.api

import android.content.Context

import com.zalvono.sylib.trustdevice.TrustDeviceManager
import com.zalvono.sylibx.apivo.vo.base.BaseDataVo
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.syhttp3.util.CgiEncryption
import com.zalvono.sylibx.webapi.ConnectionManager

import java.util.ArrayList

import kotlinx.coroutines.Deferred

import okhttp3.FormBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

object AuthWebApi {
    private const val API_NAME = "SYNO.API.Auth"
    private const val API = "api"
    private const val VERSION = "version"
    private const val ACCOUNT = "account"
    private const val PASSWORD = "passwd"
    private const val SESSION = "session"
    private const val DEVICE_ID = "device_id"
    private const val DEVICE_NAME = "device_name"
    private const val CLIENT_TIME = "client_time"
    private const val METHOD = "method"
    private const val API_METHOD_LOGIN = "login"
    private const val API_METHOD_LOGOUT = "logout"
    /**
     * Version numbers that getVersion caps to; 6 also gates trusted-device fields through
     * canSupportTrustDevice.
     */
    private const val WEBAPI_AUTH_VERSION_OTP_ENFORCED = 5
    private const val ENABLE_DEVICE_TOKEN = "enable_device_token"

    private const val WEBAPI_AUTH_VERSION_PORTAL = 4
    private const val MILLISECONDS_PER_SECOND = 1000
    private const val OTP_CODE = "otp_code"

    private const val WEBAPI_AUTH_VERSION_6_TRUST_DEVICE = 6

    internal fun authAsync(
            context: Context, cgiEncryption: CgiEncryption,
            account: String, password: String,
            sessionName: String, deviceName: String?,
            otpCode: String?, isTrustDevice: Boolean?,
            connectionManager: ConnectionManager
    ): Deferred<BaseDataVo<AuthVo>> {

        val requestBody = buildAuthRequest(
                context = context, cgiEncryption = cgiEncryption, account = account,
                password = password, sessionName = sessionName, deviceName = deviceName,
                otpCode = otpCode, isTrustDevice = isTrustDevice,
                connectionManager = connectionManager
        )
        return connectionManager.createApiService(AuthServices::class.java)
                .authAsync(connectionManager.getPath(API_NAME), requestBody)
    }

    internal fun authCall(
            context: Context, cgiEncryption: CgiEncryption,
            account: String, password: String,
            sessionName: String,
            connectionManager: ConnectionManager
    ): Call<BaseDataVo<AuthVo>> {

        // Passes null for device name, OTP and trust flag, so this form never carries OTP or
        // trusted-device fields.
        val requestBody = buildAuthRequest(
                context = context, cgiEncryption = cgiEncryption, account = account,
                password = password, sessionName = sessionName, deviceName = null,
                otpCode = null, isTrustDevice = null,
                connectionManager = connectionManager
        )
        return connectionManager.createApiService(AuthServices::class.java)
                .authCall(connectionManager.getPath(API_NAME), requestBody)
    }

    private fun buildAuthRequest(
            context: Context, cgiEncryption: CgiEncryption,
            account: String, password: String,
            sessionName: String, deviceName: String?,
            otpCode: String?, isTrustDevice: Boolean?,
            connectionManager: ConnectionManager
    ): FormBody {
        return FormBody.Builder().also {
            it.add(API, API_NAME)
            it.add(METHOD, API_METHOD_LOGIN)
            it.add(VERSION, getVersion(connectionManager).toString())
            it.add(SESSION, sessionName)
            // Client time in whole seconds: 12,345 ms since the epoch becomes "12" because integer
            // division drops the remainder.
            it.add(CLIENT_TIME, (System.currentTimeMillis() / MILLISECONDS_PER_SECOND).toString())

            // Account and password go only to encryptFromParamList; neither is added to the form
            // as its own plain field.
            val encryptedParams = ArrayList<Pair<String, String>>().also {
                it.add(Pair(ACCOUNT, account))
                it.add(Pair(PASSWORD, password))
            }.let {
                cgiEncryption.encryptFromParamList(it)
            }

            // Here it is the form builder again. The first encrypted pair's value is added under
            // the field name held in cipherText; when cipherText is null, the form carries no
            // account or password at all.
            cgiEncryption.cipherText?.let { cipherText ->
                it.add(cipherText, encryptedParams[0].second)
            }

            otpCode?.let { code ->
                it.add(OTP_CODE, code)
            }

            // server support version check is on the page function "canSupportTrustDevice"
            // only add device information when server support and not null
            if (canSupportTrustDevice(connectionManager)) {
                deviceName?.let { deviceNameNotNull ->
                    if (isTrustDevice == true) {
                        it.add(ENABLE_DEVICE_TOKEN, "yes")
                    }
                    // device_id and device_name are added together, and only when
                    // TrustDeviceManager returns an id for this host and account.
                    TrustDeviceManager.getInstance(context).getDeviceId(
                            connectionManager.baseUrl.host, account
                    )?.let { deviceId ->
                        it.add(DEVICE_ID, deviceId)
                        it.add(DEVICE_NAME, deviceNameNotNull)
                    }
                }
            }
        }.build()
    }

    fun logoutAsync(sessionName: String, connectionManager: ConnectionManager): Deferred<BaseDataVo<Void?>> {
        val service = connectionManager.createApiService(AuthServices::class.java)

        val form = FormBody.Builder().also {
            it.add(API, API_NAME)
            it.add(METHOD, API_METHOD_LOGOUT)
            it.add(VERSION, 1.toString())
            it.add(SESSION, sessionName)
        }.build()
        // Uses the connection's path for Auth when it knows the API and otherwise the fixed
        // auth.cgi, so logout always has a target path.
        val path =
            if (connectionManager.containApi(API_NAME)) {
                connectionManager.getPath(API_NAME)
            } else {
                "auth.cgi"
            }
        return service.logoutAsync(path, form)
    }

    private fun getVersion(connectionManager: ConnectionManager): Int {
        // Branches are tried in order, so the highest threshold must come first: maxVersion 7
        // sends 6, 5 sends 5, 4 sends 4, and 3 is sent unchanged. Listing the 4 range first would
        // cap every newer server at 4.
        return when (val thisVersion = connectionManager.getApi(API_NAME).maxVersion) {
            in WEBAPI_AUTH_VERSION_6_TRUST_DEVICE..Int.MAX_VALUE ->
                WEBAPI_AUTH_VERSION_6_TRUST_DEVICE
            in WEBAPI_AUTH_VERSION_OTP_ENFORCED..Int.MAX_VALUE ->
                WEBAPI_AUTH_VERSION_OTP_ENFORCED
            in WEBAPI_AUTH_VERSION_PORTAL..Int.MAX_VALUE ->
                WEBAPI_AUTH_VERSION_PORTAL
            else ->
                thisVersion
        }
    }

    fun canSupportTrustDevice(connectionManager: ConnectionManager): Boolean {
        return connectionManager.getApi(API_NAME).maxVersion >=
                WEBAPI_AUTH_VERSION_6_TRUST_DEVICE
    }

    interface AuthServices {
        @POST("webapi/{path}")
        fun authAsync(
                @Path("path") path: String,
                @Body requestBody: RequestBody
        ): Deferred<BaseDataVo<AuthVo>>

        @POST("webapi/{path}")
        fun authCall(
                @Path("path") path: String,
                @Body requestBody: RequestBody
        ): Call<BaseDataVo<AuthVo>>

        @POST("webapi/{path}")
        fun logoutAsync(
                @Path("path") path: String,
                @Body requestBody: RequestBody
        ): Deferred<BaseDataVo<Void?>>
    }
}
