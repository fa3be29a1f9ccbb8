package com.zalvono.bee.cam.download

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.core.content.ContextCompat
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.dscam.misc.App
import com.zalvono.sylibx.webapi.retrofitConverter.ApiName
import com.zalvono.sylibx.webapi.retrofitConverter.Method
import com.zalvono.sylibx.webapi.retrofitConverter.ParamMap
import com.zalvono.sylibx.webapi.retrofitConverter.Version
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Streaming

/**
 * The download queue. [enqueue] adds files of the logged-in station and starts DownloadService, which
 * drains the queue ([startTasks]) and shows its [status]: one file at a time is copied from the station into
 * the phone's Downloads folder of the app.
 */
class DownloadManager private constructor() {
    /**
     * A file on the station: what [api]'s [method] answers for [params] (e.g. the recording's or the event's
     * id), saved as [fileName].
     */
    data class Task(val api: String, val method: String, val params: Map<String, String>, val fileName: String)

    sealed class Status {
        object IDLE : Status()
        object PREPARING : Status()
        data class DOWNLOADING(val progress: Int) : Status()
        data class FINISHED(val successCount: Int, val failedCount: Int) : Status()
        object CANCELLED : Status()
    }

    private val queue = ConcurrentLinkedQueue<Task>()
    @Volatile private var cancelled = false
    private var successCount = 0
    private var failedCount = 0
    private val mutableStatus = MutableStateFlow<Status>(Status.IDLE)
    private val mutableDownloadedTaskCount = MutableStateFlow(0)
    private val mutableTotalTaskCount = MutableStateFlow(0)
    val status: StateFlow<Status> = mutableStatus.asStateFlow()
    val downloadedTaskCount: StateFlow<Int> = mutableDownloadedTaskCount.asStateFlow()
    val totalTaskCount: StateFlow<Int> = mutableTotalTaskCount.asStateFlow()

    fun enqueue(context: Context, tasks: List<Task>) {
        queue.addAll(tasks)
        mutableTotalTaskCount.update { it + tasks.size }
        ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java))
    }

    fun hasPendingTasks(): Boolean = queue.isNotEmpty()

    /** Downloads the queued files one by one until the queue is empty (FINISHED with the counts) or cancelled. */
    suspend fun startTasks() {
        while (!cancelled) {
            val task = queue.poll() ?: break
            mutableStatus.value = Status.PREPARING
            val target = File(App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), task.fileName)
            val copied = copy(task, target, { cancelled }) { mutableStatus.value = Status.DOWNLOADING(it) }
            if (cancelled) break
            if (copied) successCount++ else failedCount++
            mutableDownloadedTaskCount.update { it + 1 }
        }
        if (!cancelled) mutableStatus.value = Status.FINISHED(successCount, failedCount)
    }

    /** Drops the files still queued and stops the one in progress. */
    fun setCancelled() {
        cancelled = true
        queue.clear()
        mutableStatus.value = Status.CANCELLED
    }

    fun reset() {
        queue.clear()
        cancelled = false
        successCount = 0
        failedCount = 0
        mutableDownloadedTaskCount.value = 0
        mutableTotalTaskCount.value = 0
        mutableStatus.value = Status.IDLE
    }

    companion object {
        private val instance = DownloadManager()

        @JvmStatic
        fun getInstance(): DownloadManager = instance

        /**
         * Copies [task]'s file from the logged-in station into [target], telling [onProgress] the percentage.
         * False, and no file, when the station has no such file or cannot be reached, or once [isCancelled].
         */
        suspend fun copy(task: Task, target: File, isCancelled: () -> Boolean = { false }, onProgress: (Int) -> Unit = {}): Boolean {
            try {
                val conn = BCLoginManager.getConnectionManager(App.getContext()) ?: return false
                val response = conn.createApiService(Services::class.java)
                    .downloadAsync(conn.getPath(task.api), Request(task.api, task.method, task.params)).await()
                val body = response.body()
                // the station answers an error as JSON, or, for a missing file, in the download-error header
                if (!response.isSuccessful || body == null || response.headers()[HEADER_DOWNLOAD_ERROR] != null ||
                    body.contentType()?.subtype == "json") return false
                target.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        var copied = 0L
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            if (isCancelled()) return false.also { target.delete() }
                            val read = input.read(buffer).takeIf { it >= 0 } ?: break
                            output.write(buffer, 0, read)
                            copied += read
                            if (body.contentLength() > 0) onProgress((copied * 100 / body.contentLength()).toInt())
                        }
                    }
                }
                return true
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                target.delete()
                return false
            }
        }

        private const val HEADER_DOWNLOAD_ERROR = "X-SYNO-WEBAPI-DOWNLOAD-ERROR-CODE"
        private const val BUFFER_SIZE = 64 * 1024
    }

    class Request(@ApiName val api: String, @Method val method: String, @ParamMap val params: Map<String, String>) {
        @Version
        val version = 1
    }

    private interface Services {
        @Streaming
        @POST("webapi/{path}")
        fun downloadAsync(@Path("path") path: String, @Body body: Request): Deferred<Response<ResponseBody>>
    }
}
