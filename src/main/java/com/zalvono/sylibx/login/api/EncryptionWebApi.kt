/*
 * Requests the server's encryption info through the Encryption API's getinfo method at version 1,
 * in two forms: getEncryptionAsync returns a Deferred, and getEncryptionCall returns a Retrofit
 * Call that the caller executes or enqueues. Both build the same request against the same path and
 * decode into EncryptionResponseVo.
 */
package com.zalvono.sylibx.login.api

import com.zalvono.sylibx.apivo.vo.CipherDataVo
import com.zalvono.sylibx.apivo.vo.base.BaseDataVo
import com.zalvono.sylibx.webapi.ConnectionManager

import kotlinx.coroutines.Deferred

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path

object EncryptionWebApi {
    private const val API_NAME = "SYNO.API.Encryption"

    fun getEncryptionAsync(connectionManager: ConnectionManager): Deferred<EncryptionResponseVo> {
        return connectionManager.createApiService(EncryptionServices::class.java).getEncryptionAsync(
            connectionManager.getPath(
                API_NAME
            )
        )
    }

    fun getEncryptionCall(connectionManager: ConnectionManager): Call<EncryptionResponseVo> {
        return connectionManager.createApiService(EncryptionServices::class.java).getEncryptionCall(
            connectionManager.getPath(
                API_NAME
            )
        )
    }

    /**
     * A named subclass fixes the generic data type to CipherDataVo, so both service methods share
     * one concrete response type.
     */
    class EncryptionResponseVo : BaseDataVo<CipherDataVo>()
    private interface EncryptionServices {
        @POST("webapi/{path}")
        @FormUrlEncoded
        fun getEncryptionAsync(
            @Path("path") path: String,
            @Field("api") api: String = API_NAME,
            @Field("method") method: String = "getinfo",
            @Field("version") version: Int = 1
        ): Deferred<EncryptionResponseVo>

        /**
         * Same fields as getEncryptionAsync, including the getinfo literal, which is written out
         * in both methods and has to be kept identical.
         */
        @POST("webapi/{path}")
        @FormUrlEncoded
        fun getEncryptionCall(
            @Path("path") path: String,
            @Field("api") api: String = API_NAME,
            @Field("method") method: String = "getinfo",
            @Field("version") version: Int = 1
        ): Call<EncryptionResponseVo>
    }
}
