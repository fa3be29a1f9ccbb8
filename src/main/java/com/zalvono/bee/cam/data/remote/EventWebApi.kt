package com.zalvono.bee.cam.data.remote

import com.google.gson.annotations.SerializedName
import com.zalvono.sylibx.apivo.vo.base.BaseDataVo
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.retrofitConverter.ApiName
import com.zalvono.sylibx.webapi.retrofitConverter.Method
import com.zalvono.sylibx.webapi.retrofitConverter.Param
import com.zalvono.sylibx.webapi.retrofitConverter.Version
import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The events of the station's cameras (SYNO.BeeCam.Event). Each call throws a WebApiException when the
 * station answers with an error. An event is named by its id and its type.
 */
object EventWebApi {
    const val API_EVENT = "SYNO.BeeCam.Event"

    /** One page of events, newest first, of one camera, a time span (epoch seconds) and a type when given. */
    suspend fun list(conn: ConnectionManager, offset: Int, limit: Int, cameraId: Int?, from: Long?, to: Long?, type: String?): EventList {
        val request = Request(API_EVENT, "list", offset = offset, limit = limit, cameraId = cameraId, from = from, to = to, type = type)
        return CameraWebApi.dataOf(conn, services(conn).listAsync(conn.getPath(API_EVENT), request))
    }

    suspend fun setFavorite(conn: ConnectionManager, id: Long, type: String, favorite: Boolean) {
        conn.validate(services(conn).actAsync(conn.getPath(API_EVENT), Request(API_EVENT, "favorite", id, type, favorite = favorite)).await())
    }

    suspend fun delete(conn: ConnectionManager, id: Long, type: String) {
        conn.validate(services(conn).actAsync(conn.getPath(API_EVENT), Request(API_EVENT, "delete", id, type)).await())
    }

    /** Where the event's video streams from, and the session's cookies the player sends with it. */
    fun stream(conn: ConnectionManager, id: Long, type: String): Pair<String, Map<String, String>> {
        val url = conn.baseUrl.newBuilder().addPathSegment("webapi").addPathSegments(conn.getPath(API_EVENT))
            .addQueryParameter("api", API_EVENT).addQueryParameter("method", "stream").addQueryParameter("version", "1")
            .addQueryParameter("id", id.toString()).addQueryParameter("type", type).build()
        val cookies = conn.clearableCookieJar.loadForRequest(url).joinToString("; ") { "${it.name}=${it.value}" }
        return url.toString() to mapOf("Cookie" to cookies)
    }

    private fun services(conn: ConnectionManager) = conn.createApiService(Services::class.java)

    class Request(
        @ApiName val api: String,
        @Method val method: String,
        @Param val id: Long? = null,
        @Param val type: String? = null,
        @Param val offset: Int? = null,
        @Param val limit: Int? = null,
        @Param @SerializedName("camera_id") val cameraId: Int? = null,
        @Param val from: Long? = null,
        @Param val to: Long? = null,
        @Param val favorite: Boolean? = null,
    ) {
        @Version
        val version = 1
    }

    private interface Services {
        @POST("webapi/{path}")
        fun listAsync(@Path("path") path: String, @Body body: Request): Deferred<EventListVo>

        @POST("webapi/{path}")
        fun actAsync(@Path("path") path: String, @Body body: Request): Deferred<BaseDataVo<Void?>>
    }

    class EventListVo : BaseDataVo<EventList>()
    class EventList(val events: List<EventVo> = emptyList(), val total: Int = 0)

    /** An event: [time] in epoch seconds. */
    class EventVo(
        val id: Long = 0,
        val type: String = "",
        val time: Long = 0,
        @SerializedName("camera_id") val cameraId: Int = 0,
        val favorite: Boolean = false,
    )
}
