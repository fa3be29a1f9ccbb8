/*
 * Stand-in for the video player library (com.zalvono.svs.synoplayer), a renderer that cannot be had here.
 * It draws no picture and plays no sound: it fetches each part of a stream over HTTP (with the given
 * headers), takes the part's length from its X-Content-Duration header (seconds), and then "plays" it on
 * the main thread's clock, reporting its status and duration to its listener as the real player would.
 * An HTTP error, the station's download-error header (X-SYNO-WEBAPI-DOWNLOAD-ERROR-CODE) or a part without a
 * length is a stream error (ERROR).
 */
package com.zalvono.svs.synoplayer

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class SynoPlayer(private val listener: Listener) {
    enum class PlayerStatus { NONE, LOADING, PLAYING, PAUSED, STOPPED, COMPLETED, ERROR }

    interface Listener {
        fun onStatusChanged(status: PlayerStatus)

        fun onDurationChanged(durationMs: Long)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val partEnd = Runnable { playNextPart() }
    private var parts: List<String> = emptyList()
    private var headers: Map<String, String> = emptyMap()
    private var partIndex = 0
    private var generation = 0
    private var remainingMs = 0L
    private var startedAt = 0L
    var status = PlayerStatus.NONE
        private set
    var volume = 100

    fun setDataSource(parts: List<String>, headers: Map<String, String>) {
        stop()
        this.parts = parts
        this.headers = headers
        partIndex = 0
    }

    /** Plays the current part from its start. */
    fun play() {
        handler.removeCallbacks(partEnd)
        val url = parts.getOrNull(partIndex) ?: return report(PlayerStatus.COMPLETED)
        val loading = ++generation
        report(PlayerStatus.LOADING)
        thread(isDaemon = true) {
            val seconds = runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                headers.forEach(connection::setRequestProperty)
                connection.inputStream.use { it.readBytes() }
                check(connection.getHeaderField("X-SYNO-WEBAPI-DOWNLOAD-ERROR-CODE") == null)
                connection.getHeaderField("X-Content-Duration")!!.toDouble()
            }.getOrNull()
            handler.post {
                if (loading != generation) return@post
                if (seconds == null) return@post report(PlayerStatus.ERROR)
                remainingMs = (seconds * 1000).toLong()
                listener.onDurationChanged(remainingMs)
                resume()
            }
        }
    }

    fun resumeOrPause() {
        when (status) {
            PlayerStatus.PLAYING -> {
                handler.removeCallbacks(partEnd)
                remainingMs -= SystemClock.uptimeMillis() - startedAt
                report(PlayerStatus.PAUSED)
            }
            PlayerStatus.PAUSED -> resume()
            else -> Unit
        }
    }

    fun stop() {
        generation++
        handler.removeCallbacks(partEnd)
        if (status != PlayerStatus.NONE) report(PlayerStatus.STOPPED)
    }

    fun resetPartIndex() {
        partIndex = 0
        play()
    }

    /** On to the next part; after the last one the stream has been played (COMPLETED). */
    fun playNextPart() {
        partIndex++
        play()
    }

    fun release() {
        generation++
        handler.removeCallbacks(partEnd)
    }

    private fun resume() {
        startedAt = SystemClock.uptimeMillis()
        handler.postDelayed(partEnd, remainingMs)
        report(PlayerStatus.PLAYING)
    }

    private fun report(newStatus: PlayerStatus) {
        status = newStatus
        listener.onStatusChanged(newStatus)
    }
}
