/*
 * Runs queued downloads inside a foreground service and mirrors their progress in notifications.
 * onCreate creates the channel, registers the cancel receiver, enters the foreground and starts
 * collecting the DownloadManager status and counts. Each onStartCommand starts a drain
 * (startTasks) unless one is already running. When a drain ends normally, stopWhenDrainIdle runs
 * on the main thread and either drains again if tasks remain or leaves the foreground and stops.
 * Cancels from the notification action or from a foreground timeout go through setCancelled, and a
 * CANCELLED status posts the same stop check.
 */
package com.zalvono.bee.cam.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zalvono.dscam.R
import com.zalvono.svslib.core.util.synoStr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine

class DownloadService: Service() {
    private val downloadManager by lazy { DownloadManager.getInstance() }

    private val notificationManager: NotificationManager by lazy {
        this.getSystemService(NotificationManager::class.java)
    }
    /**
     * This is the parent of every coroutine in scope, so cancelling it in onDestroy ends both the
     * state collector and any running drain.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Drain completion handlers can fire on a background thread, so stop checks are posted here to
     * run on the main thread, the same thread as onStartCommand.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the single startTasks coroutine currently draining the queue, and is null until the
     * first start command.
     */
    private var drainJob: Job? = null
    /**
     * Holds the startId of the most recent onStartCommand; stopSelf with it stops the service only
     * if no newer start has arrived since.
     */
    private var lastStartId: Int = NO_START_ID

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        createNotificationChannel()
        initBroadcastReceiver()
        // The service enters the foreground here as well, so an indeterminate progress
        // notification is showing before any start command is handled.
        setNotificationAndStartForeground()

        scope.launch {
            observeDownloadState()
        }
    }

    override fun onDestroy() {
        downloadManager.reset()
        job.cancel()
        receiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                // Ignore: already unregistered
            }
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        // The foreground call is repeated on every start, so each start request is matched by its
        // own startForeground.
        setNotificationAndStartForeground()
        startDrainIfIdle()
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * This is called when the system's foreground time limit for the service runs out. The
     * progress notification is removed, a cancelled result is shown, and the manager is told to
     * cancel.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        super.onTimeout(startId, fgsType)

        stopForeground(STOP_FOREGROUND_REMOVE)
        setResultNotification(getString(R.string.status_canceled))
        downloadManager.setCancelled()
        stopSelf(lastStartId)
    }

    private fun startDrainIfIdle() {
        // A start that arrives while a drain is running launches nothing new, because the
        // pending-task check after the drain ends picks up whatever is left.
        if (drainJob?.isActive == true) return
        drainJob = scope.launch {
            downloadManager.startTasks()
        }.also { job ->
            job.invokeOnCompletion { cause ->
                if (cause is CancellationException) return@invokeOnCompletion
                mainHandler.post {
                    stopWhenDrainIdle()
                }
            }
        }
    }

    private fun stopWhenDrainIdle() {
        // A newer drain may have started between the completion and this posted check.
        if (drainJob?.isActive == true) return
        // For example, if tasks were queued while the last drain finished, another drain starts
        // and this check runs again when that drain ends.
        if (downloadManager.hasPendingTasks()) {
            startDrainIfIdle()
            return
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(lastStartId)
    }

    private suspend fun observeDownloadState() {
        // The three flows are combined so the notification is rebuilt whenever any of them
        // changes, always from the latest status and both counts.
        combine(
            downloadManager.status,
            downloadManager.downloadedTaskCount,
            downloadManager.totalTaskCount,
            ::Triple
        ).collect { (status, downloadedTaskCount, totalTaskCount) ->
            when (status) {
                is DownloadManager.Status.DOWNLOADING -> {
                    // This shows the task in progress: with 2 of 5 done it reads 3 of 5, and minOf
                    // keeps it at 5 of 5 once all 5 are done.
                    updateNotification(
                        getDownloadingText(minOf(downloadedTaskCount + 1, totalTaskCount), totalTaskCount),
                        status.progress
                    )
                }
                is DownloadManager.Status.PREPARING -> {
                    updateNotification(
                        getDownloadingText(minOf(downloadedTaskCount + 1, totalTaskCount), totalTaskCount)
                    )
                }
                is DownloadManager.Status.FINISHED -> {
                    // A finished status does not stop the service, since stopping follows the end
                    // of the drain.
                    setResultNotification(getFinishedText(status.successCount, status.failedCount))
                }
                is DownloadManager.Status.CANCELLED -> {
                    setResultNotification(getString(R.string.status_canceled))
                    // If the drain is still active this check returns early, and it repeats when
                    // the drain completes.
                    mainHandler.post { stopWhenDrainIdle() }
                }
                else -> {}
            }
        }
    }

    /**
     * With a total of 0 there is no count to show, so only the plain downloading text is used.
     */
    private fun getDownloadingText(downloadedCount: Int, total: Int): CharSequence {
        return if (total == 0) {
            getString(R.string.str_downloading)
        } else {
            synoStr(
                R.string.str_downloading_progress_desc, this,
                downloadedCount.toString(),
                total.toString()
            )
        }
    }

    /**
     * For example, 3 successes and 1 failure select the n-success-one-failed string with 3. With 0
     * of both, failedCount is 0 and successCount is not 1, so the n-success string is shown with
     * 0.
     */
    private fun getFinishedText(successCount: Int, failedCount: Int): CharSequence {
        return if (failedCount == 0) {
            if (successCount == 1) {
                getString(R.string.download_finish_one_success)
            } else {
                synoStr(R.string.download_finish_n_success, this, successCount.toString())
            }
        } else if (successCount == 0) {
            if (failedCount == 1) {
                getString(R.string.download_finish_one_failed)
            } else {
                synoStr(R.string.download_finish_n_failed, this, failedCount.toString())
            }
        } else {
            if (successCount == 1 && failedCount == 1) {
                getString(R.string.download_finish_one_success_one_failed)
            } else if (successCount == 1) {
                synoStr(R.string.download_finish_one_success_n_failed, this, failedCount.toString())
            } else if (failedCount == 1) {
                synoStr(R.string.download_finish_n_success_one_failed, this, successCount.toString())
            } else {
                synoStr(R.string.download_finish_n_success_n_failed, this, successCount.toString(), failedCount.toString())
            }
        }
    }

    /**
     * The channel has low importance with no sound, vibration or lights, so the frequent progress
     * updates stay quiet.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.download_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            setSound(null, null)
            enableVibration(false)
            enableLights(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * The base notification has no cancel action, which is why the result notification uses it
     * directly.
     */
    private fun getBaseNotification(): NotificationCompat.Builder {
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.bc_ic_status_beecam)
            .setContentTitle(getString(R.string.str_download))
    }

    private fun getDownloadingNotification(): NotificationCompat.Builder {
        return getBaseNotification()
            .addAction(
                R.drawable.bt_cancel, getString(R.string.str_cancel),
                makeCancelPendingIntent()
            )
    }

    private fun setNotificationAndStartForeground() {
        val notification = getDownloadingNotification()
            .setContentText(getString(R.string.str_downloading))
            .setProgress(0, 0, true)

        // If the system refuses foreground start, the service stops instead of running without
        // foreground status.
        try {
            startForeground(NOTIFICATION_ID, notification.build())
        } catch (e: IllegalStateException) {
            stopSelf(lastStartId)
        }
    }

    private fun updateNotification(text: CharSequence, progress: Int = 0) {
        val notification = getDownloadingNotification()
            .setContentText(text)
        // Progress is on a 0 to 100 scale, and a value of 0 shows an indeterminate bar instead of
        // an empty one.
        if (progress != 0) {
            notification.setProgress(NOTIFICATION_MAX_PROGRESS, progress, false)
        } else {
            notification.setProgress(0, 0, true)
        }

        notificationManager.notify(NOTIFICATION_ID, notification.build())
    }

    private fun setResultNotification(contentText: CharSequence) {
        val notification = getBaseNotification()
            .setContentText(contentText)

        // The result is posted under its own ID, so removing the foreground notification with
        // STOP_FOREGROUND_REMOVE leaves it visible.
        notificationManager.notify(RESULT_NOTIFICATION_ID, notification.build())
    }

    private var receiver: BroadcastReceiver? = null

    private fun initBroadcastReceiver() {
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                processBroadcastIntent(intent)
            }
        }.also {
            val filter = IntentFilter().apply {
                addAction(ACTION_CANCEL)
            }
            // Because the receiver is not exported, it only receives broadcasts from this app,
            // such as the cancel action.
            ContextCompat.registerReceiver(
                this,
                it,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    private fun processBroadcastIntent(intent: Intent) {
        when (intent.action) {
            ACTION_CANCEL -> {
                downloadManager.setCancelled()
            }
        }
    }

    private fun getCancelIntent(): Intent {
        return Intent(ACTION_CANCEL).apply {
            // The package is set so the implicit cancel broadcast is delivered within this app to
            // the not-exported receiver.
            `package` = packageName
        }
    }

    private fun makeCancelPendingIntent(): PendingIntent {
        val intent = getCancelIntent()
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // notification rebuilds, and FLAG_IMMUTABLE stops the holder from altering the intent.
        return PendingIntent.getBroadcast(
            this, REQUEST_CODE_CANCEL_FROM_NOTIFICATION, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    companion object {
        /**
         * These are hashes of two distinct strings, used as the IDs of the progress and result
         * notifications.
         */
        private val NOTIFICATION_ID = "download".hashCode()
        private val RESULT_NOTIFICATION_ID = "download_result".hashCode()
        private const val NOTIFICATION_CHANNEL_ID = "download_channel"
        private const val REQUEST_CODE_CANCEL_FROM_NOTIFICATION = 0
        private const val NOTIFICATION_MAX_PROGRESS = 100
        private const val ACTION_CANCEL = "com.zalvono.bee.cam.cn.download.DownloadService.ACTION_CANCEL"
        /**
         * This start ID is in effect before any onStartCommand has run.
         */
        private const val NO_START_ID = 0
    }
}
