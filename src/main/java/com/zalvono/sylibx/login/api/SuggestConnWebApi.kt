/*
 * Queries the SecureSignIn AMFA SuggestConn API at version 1: getSuggestConnAsync fetches a
 * SuggestConnVo with a need_change flag and a url, and isPublicSuggestConnAsync sends a redirect
 * URI to the is_public method. Both post form fields to the path the connection reports for the
 * API and return Deferred results in the BaseDataVo envelope.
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

object SuggestConnWebApi {
    const val API_NAME = "SYNO.SecureSignIn.AMFA.SuggestConn"
    private const val API_METHOD_GET = "get"
    private const val API_METHOD_IS_PUBLIC = "is_public"

    fun getSuggestConnAsync(connectionManager: ConnectionManager): Deferred<BaseDataVo<SuggestConnVo>> {
        return connectionManager.createApiService(Services::class.java).getSuggestConnAsync(
                connectionManager.getPath(API_NAME)
        )
    }

    /** Whether the redirect URI may be used by the sign-in approval (AMFA) of a suggested connection. */
    fun isPublicSuggestConnAsync(connectionManager: ConnectionManager, redirectUri: String): Deferred<BaseDataVo<PublicVo>> {
        // redirectUri must be passed by name because it follows the defaulted api, method and
        // version parameters.
        return connectionManager.createApiService(Services::class.java).isPublicAsync(
                connectionManager.getPath(API_NAME), redirectUri = redirectUri
        )
    }

    interface Services {
        @POST("webapi/{path}")
        @FormUrlEncoded
        fun getSuggestConnAsync(
            @Path("path") path: String,
            @Field("api") api: String = API_NAME,
            @Field("method") method: String = API_METHOD_GET,
            @Field("version") version: Int = 1
        ): Deferred<BaseDataVo<SuggestConnVo>>

        @POST("webapi/{path}")
        @FormUrlEncoded
        fun isPublicAsync(
            @Path("path") path: String,
            @Field("api") api: String = API_NAME,
            @Field("method") method: String = API_METHOD_IS_PUBLIC,
            @Field("version") version: Int = 1,
            @Field("redirect_uri") redirectUri: String
        ): Deferred<BaseDataVo<PublicVo>>
    }

    /**
     * valid is nullable, so a response without it yields null rather than false.
     */
    data class PublicVo(val valid: Boolean?)

    /**
     * Both fields are nullable; need_change is mapped by SerializedName, while url relies on its
     * Kotlin name matching the JSON key.
     */
    data class SuggestConnVo(
        @SerializedName("need_change") val needChange: Boolean?,
        val url: String?
    )
}
