/*
 * Asks the server, through the RedirectURI API's check method at version 1, whether a redirect URI
 * is acceptable for a given session, and returns the answer as a Deferred wrapping CheckVo.
 */
package com.zalvono.sylibx.login.api

import com.google.gson.annotations.SerializedName
import com.zalvono.sylibx.apivo.vo.base.BaseDataVo
import com.zalvono.sylibx.webapi.ConnectionManager

import kotlinx.coroutines.Deferred

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path

object AuthRedirectUriApi {
    const val API_NAME = "SYNO.API.Auth.RedirectURI"
    private const val API_METHOD_CHECK = "check"

    fun checkAsync(
        connectionManager: ConnectionManager,
        session: String,
        redirectUri: String
    ): Deferred<BaseDataVo<CheckVo>> {
        // Only session and redirect URI come from the caller; api, method and version fall back to
        // the Services defaults and are sent as form fields.
        return connectionManager.createApiService(Services::class.java).checkAsync(
            connectionManager.getPath(API_NAME),
            session = session,
            redirectUri = redirectUri
        )
    }

    interface Services {
        @POST("webapi/{path}")
        @FormUrlEncoded
        fun checkAsync(
            @Path("path") path: String,
            @Field("api") api: String = API_NAME,
            @Field("method") method: String = API_METHOD_CHECK,
            @Field("version") version: Int = 1,
            @Field("session") session: String,
            @Field("redirect_uri") redirectUri: String
        ): Deferred<BaseDataVo<CheckVo>>
    }

    /**
     * A response without available reads as false, and code stays null when absent.
     */
    data class CheckVo(
        @SerializedName("available") val available: Boolean = false,
        val code: Int?
    )
}
