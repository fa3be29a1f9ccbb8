package com.zalvono.bee.cam.data.remote

import com.google.gson.Gson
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
 * What the camera settings' sub-screens read and change on the station: the files on the camera's SD card
 * (SYNO.BeeCam.SDCard), who may see the camera (SYNO.BeeCam.Privilege) and its recording configuration
 * (SYNO.BeeCam.Recording). Each call throws a WebApiException when the station answers with an error.
 */
object CameraSettingsWebApi {
    private const val API_SD_CARD = "SYNO.BeeCam.SDCard"
    private const val API_PRIVILEGE = "SYNO.BeeCam.Privilege"
    private const val API_RECORDING = "SYNO.BeeCam.Recording"

    /** A page of the SD card's files, newest first, from [offset]. */
    suspend fun listSdCardFiles(conn: ConnectionManager, cameraId: Int, offset: Int, limit: Int): SdCardPage =
        CameraWebApi.dataOf(conn, services(conn).sdCardAsync(conn.getPath(API_SD_CARD), Request(API_SD_CARD, "list", cameraId, offset = offset, limit = limit)))

    suspend fun deleteSdCardFiles(conn: ConnectionManager, cameraId: Int, names: List<String>) =
        send(conn, Request(API_SD_CARD, "delete", cameraId, names = Gson().toJson(names)))

    /** The station's users, each with whether they may see the camera. */
    suspend fun listPrivileges(conn: ConnectionManager, cameraId: Int): List<PrivilegeVo> =
        CameraWebApi.dataOf(conn, services(conn).privilegesAsync(conn.getPath(API_PRIVILEGE), Request(API_PRIVILEGE, "list", cameraId))).users

    suspend fun setPrivilege(conn: ConnectionManager, cameraId: Int, name: String, hasAccess: Boolean) =
        send(conn, Request(API_PRIVILEGE, "set", cameraId, name = name, hasAccess = hasAccess))

    suspend fun getRecording(conn: ConnectionManager, cameraId: Int): RecordingVo =
        CameraWebApi.dataOf(conn, services(conn).recordingAsync(conn.getPath(API_RECORDING), Request(API_RECORDING, "get", cameraId)))

    suspend fun setRecording(conn: ConnectionManager, cameraId: Int, recording: RecordingVo) = send(
        conn,
        Request(
            API_RECORDING, "set", cameraId, continuousType = recording.continuousType, detectionType = recording.detectionType,
            retentionEnable = recording.retentionEnable, retentionDays = recording.retentionDays, schedule = recording.schedule,
        ),
    )

    private fun services(conn: ConnectionManager) = conn.createApiService(Services::class.java)

    private suspend fun send(conn: ConnectionManager, request: Request) {
        conn.validate(services(conn).sendAsync(conn.getPath(request.api), request).await())
    }

    class Request(
        @ApiName val api: String,
        @Method val method: String,
        @Param val id: Int,
        @Param val offset: Int? = null,
        @Param val limit: Int? = null,
        @Param val names: String? = null,
        @Param val name: String? = null,
        @Param @SerializedName("has_access") val hasAccess: Boolean? = null,
        @Param @SerializedName("continuous_type") val continuousType: String? = null,
        @Param @SerializedName("detection_type") val detectionType: String? = null,
        @Param @SerializedName("retention_enable") val retentionEnable: Boolean? = null,
        @Param @SerializedName("retention_days") val retentionDays: Int? = null,
        @Param val schedule: String? = null,
    ) {
        @Version
        val version = 1
    }

    private interface Services {
        @POST("webapi/{path}")
        fun sdCardAsync(@Path("path") path: String, @Body body: Request): Deferred<SdCardPageVo>

        @POST("webapi/{path}")
        fun privilegesAsync(@Path("path") path: String, @Body body: Request): Deferred<PrivilegeListVo>

        @POST("webapi/{path}")
        fun recordingAsync(@Path("path") path: String, @Body body: Request): Deferred<RecordingDataVo>

        @POST("webapi/{path}")
        fun sendAsync(@Path("path") path: String, @Body body: Request): Deferred<BaseDataVo<Void?>>
    }

    class SdCardPageVo : BaseDataVo<SdCardPage>()
    class SdCardPage(val total: Int = 0, val files: List<SdCardFileVo> = emptyList())

    /** A recording on the SD card; time in seconds since 1970. */
    class SdCardFileVo(val name: String = "", val size: Long = 0, val time: Long = 0)
    class PrivilegeListVo : BaseDataVo<PrivilegeList>()
    class PrivilegeList(val users: List<PrivilegeVo> = emptyList())
    class PrivilegeVo(val name: String = "", @SerializedName("has_access") val hasAccess: Boolean = false)
    class RecordingDataVo : BaseDataVo<RecordingVo>()

    /**
     * The recording configuration: the quality (CamDefine.RecordingType) of continuous and of detection
     * recording, whether recordings are kept for retentionDays only, and the weekly schedule: 168 digits,
     * an hour each from Sunday 00:00, each a RecordingMode's ordinal.
     */
    class RecordingVo(
        @SerializedName("continuous_type") val continuousType: String = "",
        @SerializedName("detection_type") val detectionType: String = "",
        @SerializedName("retention_enable") val retentionEnable: Boolean = false,
        @SerializedName("retention_days") val retentionDays: Int? = null,
        val schedule: String = "",
    )
}
