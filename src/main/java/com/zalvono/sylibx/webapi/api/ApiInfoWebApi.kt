/*
 * Builds Retrofit calls that ask the server which APIs it offers and that ping it. queryAllAsync
 * gets the path for "SYNO.API.Info" from the connection manager and posts an ApiInfo body, whose
 * annotated fields ApiRequestBodyConverter reads into form fields. The reply is a map from API
 * name to ApiInfoVo. pingAsync sends a GET to a fixed pingpong path with no body.
 */
package com.zalvono.sylibx.webapi.api

import com.zalvono.sylibx.apivo.vo.ApiInfoVo
import com.zalvono.sylibx.apivo.vo.base.BaseDataVo
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.retrofitConverter.ApiName
import com.zalvono.sylibx.webapi.retrofitConverter.Method
import com.zalvono.sylibx.webapi.retrofitConverter.NoDoubleQuoteParam
import com.zalvono.sylibx.webapi.retrofitConverter.Version
import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

object ApiInfoWebApi {

    fun queryAllAsync(connectionManager: ConnectionManager): Deferred<QueryApiInfoVo> {
        return connectionManager.createApiService(ApiInfoServices::class.java).queryAsync(connectionManager.getPath("SYNO.API.Info"))
    }

    fun pingAsync(connectionManager: ConnectionManager) = connectionManager.createApiService(ApiInfoServices::class.java).pingAsync()

    class ApiInfo {
        @ApiName
        val api = "SYNO.API.Info"

        @Method
        val method = "query"

        @Version
        val version = 1

        // NoDoubleQuoteParam makes the converter send this as query=all, skipping the quoting it
        // applies to Param strings.
        @NoDoubleQuoteParam
        val query = "all"
    }

    private interface ApiInfoServices {
        /**
         * The body defaults to a fresh ApiInfo, so callers pass only the resolved path.
         */
        @POST("webapi/{path}")
        fun queryAsync(@Path("path") path: String, @Body body: ApiInfo = ApiInfo()): Deferred<QueryApiInfoVo>

        @GET("webman/pingpong.cgi?quickconnect=true")
        fun pingAsync(): Deferred<BaseDataVo<Void>>
    }

    class QueryApiInfoVo : BaseDataVo<HashMap<String, ApiInfoVo>>()
}
