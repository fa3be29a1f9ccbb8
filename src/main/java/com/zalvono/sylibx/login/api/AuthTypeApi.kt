package com.zalvono.sylibx.login.api

import com.zalvono.sylibx.apivo.vo.base.BaseDataVo
import com.zalvono.sylibx.login.util.getPath
import com.zalvono.sylibx.webapi.ConnectionManager

import java.util.ArrayList

import kotlinx.coroutines.Deferred

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Fetches the list of sign-in types. Every element is typed Void?, so only the size of the list
 * and the call status can be read.
 */
object AuthTypeApi {
    private const val API_NAME = "SYNO.API.Auth.Type"
    private const val API_METHOD_GET = "get"

    fun getAsync(connectionManager: ConnectionManager): Deferred<BaseDataVo<ArrayList<Void?>>> {
        return connectionManager.createApiService(Services::class.java).getAsync(connectionManager.getApi(API_NAME).getPath())
    }

    /**
     * The version is fixed at 1, and the account field has a default value, so callers pass only
     * the path.
     */
    private interface Services {
        @POST("webapi/{path}")
        @FormUrlEncoded
        fun getAsync(
            @Path("path") path: String,
            @Field("api") api: String = API_NAME,
            @Field("method") method: String = API_METHOD_GET,
            @Field("version") version: Int = 1,
            @Field("account") account: String = ""
        ): Deferred<BaseDataVo<ArrayList<Void?>>>
    }
}
