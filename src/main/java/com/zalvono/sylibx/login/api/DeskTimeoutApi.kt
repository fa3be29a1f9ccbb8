/*
 * Posts the Desktop.Timeout check method at version 1 to the path the connection reports for that
 * API; only the response envelope comes back, since its data type is Void?.
 */
package com.zalvono.sylibx.login.api

import com.zalvono.sylibx.apivo.vo.base.BaseDataVo
import com.zalvono.sylibx.webapi.ConnectionManager

import kotlinx.coroutines.Deferred

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path

object DeskTimeoutApi {
    private const val API_NAME = "SYNO.Core.Desktop.Timeout"
    private const val API_METHOD_CHECK = "check"

    /**
     * Only the path comes from the caller; api, method and version use the Services defaults.
     */
    fun checkAsync(connectionManager: ConnectionManager): Deferred<BaseDataVo<Void?>> {
        return connectionManager.createApiService(Services::class.java).checkAsync(
                connectionManager.getPath(API_NAME))
    }

    /**
     * The version is fixed at 1.
     */
    private interface Services {
        @POST("webapi/{path}")
        @FormUrlEncoded
        fun checkAsync(
                @Path("path") path: String,
                @Field("api") api: String = API_NAME,
                @Field("method") method: String = API_METHOD_CHECK,
                @Field("version") version: Int = 1
        ): Deferred<BaseDataVo<Void?>>
    }
}
