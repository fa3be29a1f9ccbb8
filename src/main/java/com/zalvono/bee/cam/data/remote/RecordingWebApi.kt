package com.zalvono.bee.cam.data.remote

import com.google.gson.annotations.SerializedName
import com.zalvono.bee.cam.ui.floatingplayer.model.LoadConditions
import com.zalvono.dscam.cameraedit.CamEditDefine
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
 * The recordings of the station's cameras (SYNO.BeeCam.Recording); a recording's file is its download
 * method, which the player streams and the download queue (DownloadManager) saves. Each call throws a WebApiException when the station answers with an error.
 */
object RecordingWebApi {
    const val API_RECORDING = "SYNO.BeeCam.Recording"

    /** The camera's recordings of the conditions' type and time range, in the list's order. */
    suspend fun list(conn: ConnectionManager, cameraId: Int, conditions: LoadConditions): List<RecordingVo> {
        val request = Request(
            API_RECORDING, "list", cameraId = cameraId,
            type = conditions.type.takeIf { it != CamEditDefine.InstantSearchType.NONE }?.name?.lowercase(),
            from = conditions.timeMillisRange?.first?.div(1000), to = conditions.timeMillisRange?.second?.div(1000),
            sort = LoadConditions.DEFAULT_SORT_ORDER.name.lowercase(),
        )
        return CameraWebApi.dataOf(conn, services(conn).listAsync(conn.getPath(API_RECORDING), request)).recordings
    }

    suspend fun delete(conn: ConnectionManager, id: Long) {
        conn.validate(services(conn).deleteAsync(conn.getPath(API_RECORDING), Request(API_RECORDING, "delete", id = id)).await())
    }

    /** Where the recording's video streams from, and the session's cookies the player sends with it. */
    fun stream(conn: ConnectionManager, id: Long): Pair<String, Map<String, String>> {
        val url = conn.baseUrl.newBuilder().addPathSegment("webapi").addPathSegments(conn.getPath(API_RECORDING))
            .addQueryParameter("api", API_RECORDING).addQueryParameter("method", "download").addQueryParameter("version", "1")
            .addQueryParameter("id", id.toString()).build()
        return url.toString() to mapOf("Cookie" to conn.clearableCookieJar.loadForRequest(url).joinToString("; ") { "${it.name}=${it.value}" })
    }

    private fun services(conn: ConnectionManager) = conn.createApiService(Services::class.java)

    class Request(
        @ApiName val api: String,
        @Method val method: String,
        @Param val id: Long? = null,
        @Param @SerializedName("camera_id") val cameraId: Int? = null,
        @Param val type: String? = null,
        @Param val from: Long? = null,
        @Param val to: Long? = null,
        @Param val sort: String? = null,
    ) {
        @Version
        val version = 1
    }

    private interface Services {
        @POST("webapi/{path}")
        fun listAsync(@Path("path") path: String, @Body body: Request): Deferred<RecordingListVo>

        @POST("webapi/{path}")
        fun deleteAsync(@Path("path") path: String, @Body body: Request): Deferred<BaseDataVo<Void?>>
    }

    class RecordingListVo : BaseDataVo<RecordingList>()
    class RecordingList(val recordings: List<RecordingVo> = emptyList())

    /** A recording: from [start] to [end] (epoch seconds), what it caught ([type]: people, pets, vehicle or md). */
    class RecordingVo(
        val id: Long = 0,
        @SerializedName("camera_id") val cameraId: Int = 0,
        val type: String = "",
        val start: Long = 0,
        val end: Long = 0,
    )
}
