/*
 * Reads the station's camera list, one camera with its settings and the user list, and sends
 * actions to a camera. Each call builds a Request naming the API and method, posts it to webapi/
 * plus the path the connection holds for that API, and awaits the Deferred reply. Replies that
 * carry data go through dataOf, which checks the reply and unwraps its data, while actions only
 * check it. dataOf is internal so the other remote APIs in this package share it.
 */
package com.zalvono.bee.cam.data.remote

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.zalvono.bee.cam.domain.camera.Camera
import com.zalvono.bee.cam.domain.camera.CameraStatus
import com.zalvono.sylibx.apivo.vo.base.BaseDataVo
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.retrofitConverter.ApiName
import com.zalvono.sylibx.webapi.retrofitConverter.Method
import com.zalvono.sylibx.webapi.retrofitConverter.Param
import com.zalvono.sylibx.webapi.retrofitConverter.Version
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The station's cameras (SYNO.BeeCam.Camera) and users (SYNO.BeeCam.User). Each call throws a
 * WebApiException when the station answers with an error.
 */
object CameraWebApi {
    private const val API_CAMERA = "SYNO.BeeCam.Camera"
    private const val API_USER = "SYNO.BeeCam.User"

    /**
     * An empty list from the station comes back as an empty list, not as an error.
     */
    suspend fun list(conn: ConnectionManager): List<CameraVo> =
        dataOf(conn, services(conn).listAsync(conn.getPath(API_CAMERA), Request(API_CAMERA, "list"))).cameras

    suspend fun get(conn: ConnectionManager, cameraId: Int): CameraVo =
        dataOf(conn, services(conn).getAsync(conn.getPath(API_CAMERA), Request(API_CAMERA, "get", cameraId)))

    /** An action on the camera: disable, restart, remove, remove_reset or delete_recordings. */
    suspend fun act(conn: ConnectionManager, method: String, cameraId: Int, deleteRecordings: Boolean? = null) {
        // The reply has no data, so only its status is checked; deleteRecordings stays null unless
        // the caller passes it.
        conn.validate(services(conn).actAsync(conn.getPath(API_CAMERA), Request(API_CAMERA, method, cameraId, deleteRecordings)).await())
    }

    suspend fun listUsers(conn: ConnectionManager): List<UserVo> =
        dataOf(conn, services(conn).listUsersAsync(conn.getPath(API_USER), Request(API_USER, "list"))).users

    /**
     * The service is made from the given connection on each call.
     */
    private fun services(conn: ConnectionManager) = conn.createApiService(Services::class.java)

    /**
     * Checking comes first, so an error reply is thrown as the station's own error. Only a
     * successful reply whose data is null becomes WEBAPI_EMPTY_DATA.
     */
    internal suspend fun <T> dataOf(conn: ConnectionManager, call: Deferred<BaseDataVo<T>>): T {
        val vo = call.await()
        conn.validate(vo)
        return vo.data ?: throw WebApiException(WebApiErrorCode.WEBAPI_EMPTY_DATA)
    }

    /**
     * One body for both APIs: list calls leave id and deleteRecordings null, and the version is
     * always 1.
     */
    class Request(
        @ApiName val api: String,
        @Method val method: String,
        @Param val id: Int? = null,
        @Param @SerializedName("delete_recordings") val deleteRecordings: Boolean? = null,
    ) {
        @Version
        val version = 1
    }

    /**
     * Every endpoint posts to the same route with the API's path filled in. The declared return
     * type only picks how the reply is parsed.
     */
    private interface Services {
        @POST("webapi/{path}")
        fun listAsync(@Path("path") path: String, @Body body: Request): Deferred<CameraListVo>

        @POST("webapi/{path}")
        fun getAsync(@Path("path") path: String, @Body body: Request): Deferred<CameraDataVo>

        @POST("webapi/{path}")
        fun actAsync(@Path("path") path: String, @Body body: Request): Deferred<BaseDataVo<Void?>>

        @POST("webapi/{path}")
        fun listUsersAsync(@Path("path") path: String, @Body body: Request): Deferred<UserListVo>
    }

    /**
     * The defaults let a reply with a missing field parse as zero, an empty text or an empty list.
     */
    class CameraListVo : BaseDataVo<CameraList>()
    class CameraList(val cameras: List<CameraVo> = emptyList())
    class CameraDataVo : BaseDataVo<CameraVo>()
    class UserListVo : BaseDataVo<UserList>()
    class UserList(val users: List<UserVo> = emptyList())
    class UserVo(val name: String = "")

    /** A camera; get also brings its settings, by part, as name/value pairs. */
    class CameraVo(
        val id: Int = 0,
        val name: String = "",
        val status: String? = null,
        val recordings: Int = 0,
        val settings: Map<String, Map<String, JsonElement>> = emptyMap(),
    ) {
        /** The station's status name as the app's status; a name the app does not know is UNKNOWN. */
        val cameraStatus: CameraStatus get() = CameraStatus.entries.firstOrNull { it.name == status } ?: CameraStatus.UNKNOWN

        /** One part of the settings, each value as text. */
        fun part(name: String): Map<String, String> =
            settings[name].orEmpty().mapValues { (_, value) -> if (value.isJsonPrimitive) value.asString else value.toString() }

        /**
         * Keeps only id, name and status, so recordings and settings are dropped. For example, a
         * status of "FOO" becomes UNKNOWN.
         */
        fun toCamera() = Camera(id, name, cameraStatus)
    }
}
