/*
 * Shows the recording list and player of one camera, taking the camera id from the Int extra
 * "camId" (-1 when the extra is absent) and passing it on unchanged. The player's listener writes
 * its status into Compose state, and play() writes the chosen recording, so the screen redraws
 * from both. The list reports clicks through two callbacks: one starts playback and the other
 * opens the more-menu. The menu shares, downloads or deletes a recording, and all three build on
 * the same download task. Destroying the activity releases the player, and only a finishing
 * activity also resets the instant-search flags.
 */
package com.zalvono.bee.cam.ui.floatingplayer

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.zalvono.bee.cam.data.remote.RecordingWebApi
import com.zalvono.bee.cam.data.remote.RecordingWebApi.RecordingVo
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.bee.cam.download.DownloadManager
import com.zalvono.dscam.R
import com.zalvono.dscam.cameraedit.InstantSearchController
import com.zalvono.dscam.models.FloatingPlayerManager
import com.zalvono.svs.synoplayer.SynoPlayer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The floating player of the camera of the Int extra "camId": its player over its recording list
 * (PlayerRecListScreen); a recording plays on a click, its more-menu shares, downloads or deletes it.
 */
class FloatingPlayerActivity : AppCompatActivity() {
    /** The tutorial and type-chooser flags of this player; the recording list's view model watches the same. */
    val instantSearchController: InstantSearchController = InstantSearchController.getInstance()
    /** The recording the player plays, and the player's status. */
    private val playing = mutableStateOf<RecordingVo?>(null)
    /**
     * Starts at NONE; only the player listener below changes it. Because it is a plain field, a
     * recreated activity starts again from NONE with nothing playing.
     */
    private val playerStatus = mutableStateOf(SynoPlayer.PlayerStatus.NONE)
    /**
     * The player reports status changes into Compose state. Duration changes are ignored, because
     * the screen shows no timeline.
     */
    private val player = SynoPlayer(object : SynoPlayer.Listener {
        override fun onStatusChanged(status: SynoPlayer.PlayerStatus) {
            playerStatus.value = status
        }

        override fun onDurationChanged(durationMs: Long) = Unit
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with detach() in onDestroy, so the two calls bracket this activity's lifetime.
        FloatingPlayerManager.attach(this)
        val cameraId = intent.getIntExtra("camId", -1)
        setContent {
            MaterialTheme {
                // Reading both state values inside the content lambda subscribes the screen to
                // them, so each status change or new recording recomposes it.
                PlayerRecListScreen(cameraId, playing.value, playerStatus.value, ::play, ::showMoreMenu)
            }
        }
    }

    override fun onDestroy() {
        // The player is released on every destroy, including a configuration change. The tutorial
        // and type-chooser flags are reset only when the activity is really finishing, so a
        // rotation keeps them.
        player.release()
        FloatingPlayerManager.detach(this)
        if (isFinishing) {
            instantSearchController.showInstantSearchTutorial(false)
            instantSearchController.chooseInstantSearchType(false)
        }
        super.onDestroy()
    }

    /** Plays the recording's stream from the station. */
    private fun play(recording: RecordingVo) {
        // Without a connection nothing happens: the current recording and the player's source stay
        // as they were.
        val conn = BCLoginManager.getConnectionManager(this) ?: return
        // stream() returns the URL together with the request headers, and both go to the player.
        val (url, headers) = RecordingWebApi.stream(conn, recording.id)
        // Set before playback starts, so the screen can show this recording's time once loading
        // ends.
        playing.value = recording
        player.setDataSource(listOf(url), headers)
        player.play()
    }

    private fun showMoreMenu(anchor: View, recording: RecordingVo, reload: () -> Unit) {
        RecItemMorePopupMenu(this, anchor, enableDownloadAndShare = true, enableDelete = true, listener = object : RecItemMorePopupMenu.OnItemClickListener {
            override fun onShareClick() = share(recording)
            // The download is queued as a one-element list containing the same task that share()
            // uses.
            override fun onDownloadClick() = DownloadManager.getInstance().enqueue(this@FloatingPlayerActivity, listOf(taskOf(recording)))
            override fun onDeleteClick() = confirmDelete(recording, reload)
        }).show()
    }

    /**
     * Builds one download request: the recording API, method "download", the id as a string
     * parameter, and a file name from the id; for example, id 42 gives "recording_42.mp4".
     */
    private fun taskOf(recording: RecordingVo) =
        DownloadManager.Task(RecordingWebApi.API_RECORDING, "download", mapOf("id" to recording.id.toString()), "recording_${recording.id}.mp4")

    /** Fetches the recording's file, then offers it to the apps that take a video. */
    private fun share(recording: RecordingVo) {
        // Runs on lifecycleScope, so the copy and the chooser are dropped if the activity is
        // destroyed first.
        lifecycleScope.launch {
            val file = File(cacheDir, "shared/recording_${recording.id}.mp4")
            // The copy runs on the IO dispatcher and reports success as a Boolean. On false the
            // user sees a toast and no chooser opens.
            if (!withContext(Dispatchers.IO) { DownloadManager.copy(taskOf(recording), file) }) {
                Toast.makeText(this@FloatingPlayerActivity, R.string.recordings_share_failed, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // getUriForFile throws if the provider with this authority does not map the cache
            // "shared" directory.
            val uri = FileProvider.getUriForFile(this@FloatingPlayerActivity, "$packageName.fileprovider", file)
            // The read-permission flag lets whichever app the user picks open the content URI
            // without storage access.
            val send = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(send, getString(R.string.str_share)))
        }
    }

    private fun confirmDelete(recording: RecordingVo, reload: () -> Unit) {
        // The recording is deleted only after the positive button is pressed.
        AlertDialog.Builder(this)
            .setMessage(R.string.recordings_delete_confirm)
            .setPositiveButton(R.string.str_delete) { _, _ ->
                lifecycleScope.launch {
                    runCatching {
                        // A missing connection makes the !! throw inside runCatching, so it ends
                        // in the same error toast as a failed request.
                        withContext(Dispatchers.IO) { RecordingWebApi.delete(BCLoginManager.getConnectionManager(this@FloatingPlayerActivity)!!, recording.id) }
                    }.onFailure { Toast.makeText(this@FloatingPlayerActivity, R.string.error, Toast.LENGTH_SHORT).show() }
                    // The list reloads after success and after failure alike, so it always
                    // reflects what the station now holds.
                    reload()
                }
            }
            .setNegativeButton(R.string.str_cancel, null)
            .show()
    }
}
