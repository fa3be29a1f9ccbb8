/*
 * Wraps the server's Auth.Type API: getAsync reads the available sign-in types, and set stores a
 * cookie in the connection's jar before posting the set method. Both post form fields to
 * webapi/{path}, where the path comes from the connection's entry for Auth.Type, always at version
 * 1.
 */
package com.zalvono.sylibx.login.api

import com.zalvono.sylibx.apivo.vo.base.BaseDataVo
import com.zalvono.sylibx.login.util.getPath
import com.zalvono.sylibx.webapi.ConnectionManager

import java.util.ArrayList

import kotlinx.coroutines.Deferred

import okhttp3.Cookie

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Fetches the list of sign-in types, each with its type name; web login is offered when "web" is
 * one of them.
 */
object AuthTypeApi {
    private const val API_NAME = "SYNO.API.Auth.Type"
    private const val API_METHOD_GET = "get"
    private const val API_METHOD_SET = "set"
    private const val TYPE_WEB = "web"

    fun getAsync(connectionManager: ConnectionManager): Deferred<AuthTypeVo> {
        return connectionManager.createApiService(Services::class.java).getAsync(connectionManager.getApi(API_NAME).getPath())
    }

    /** Seeds the connection's jar with the random-string cookie (_SSID) and hands it to the server again. */
    fun set(connectionManager: ConnectionManager, cookie: Cookie): Deferred<BaseDataVo<Void?>> {
        // Saving comes first so the cookie is already in the jar when setAsync builds and sends
        // its request.
        connectionManager.clearableCookieJar.saveFromResponse(connectionManager.baseUrl, listOf(cookie))
        return connectionManager.createApiService(Services::class.java).setAsync(connectionManager.getApi(API_NAME).getPath())
    }

    private interface Services {
        @POST("webapi/{path}")
        @FormUrlEncoded
        fun getAsync(
            @Path("path") path: String,
            @Field("api") api: String = API_NAME,
            @Field("method") method: String = API_METHOD_GET,
            @Field("version") version: Int = 1,
            @Field("account") account: String = ""
        ): Deferred<AuthTypeVo>

        @POST("webapi/{path}")
        @FormUrlEncoded
        fun setAsync(
            @Path("path") path: String,
            @Field("api") api: String = API_NAME,
            @Field("method") method: String = API_METHOD_SET,
            @Field("version") version: Int = 1
        ): Deferred<BaseDataVo<Void?>>
    }

    class AuthTypeVo : BaseDataVo<ArrayList<AuthType>>() {
        /**
         * Null data gives false through the == true check; for types ["otp", "web"] any finds
         * "web" and returns true.
         */
        val isSupportWebLogin: Boolean get() = data?.any { it.type == TYPE_WEB } == true
    }

    /**
     * type is nullable, so an entry without one never matches web.
     */
    class AuthType(val type: String? = null)
}
