/*
 * Runs a started, unbound service that moves itself into the foreground with a low-priority
 * notification when sent the start action. It leaves the foreground and stops itself when sent the
 * stop action or when the system reports a timeout. The notification channel is created in
 * onCreate, which runs before any onStartCommand, so the channel id the builder uses already
 * exists when startForeground posts the notification. A null intent or any other action changes
 * nothing.
 */
package com.zalvono.sylibx.login.codeauth

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zalvono.sylibx.login.R

class AuthForegroundService : Service() {

    companion object {
        const val ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE"
        const val ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE"

        private const val NOTIFICATION_CHANNEL_ID = "auth_foreground_service_channel"
        private const val NOTIFICATION_ID = 101
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.action) {
                ACTION_START_FOREGROUND_SERVICE -> {
                    startForeground(NOTIFICATION_ID, createNotification())
                }

                ACTION_STOP_FOREGROUND_SERVICE -> {
                    stopForegroundService()
                }
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing its
        // process, so a lost foreground session stays ended.
        return START_NOT_STICKY
    }

    /**
     * The system calls this when the foreground time limit for this service runs out, so the
     * service leaves the foreground and ends here.
     */
    override fun onTimeout(startId: Int) {
        super.onTimeout(startId)
        stopForegroundService()
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).apply {
            setContentTitle(getString(R.string.auth_service_notification_title))
            setContentText(getString(R.string.auth_service_notification_desc))
            setSmallIcon(android.R.drawable.ic_dialog_info)
            setPriority(NotificationCompat.PRIORITY_LOW)
        }.build()
    }

    private fun stopForegroundService() {
        // STOP_FOREGROUND_REMOVE also removes the notification, and stopSelf then ends the
        // service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun createNotificationChannel() {
        val notificationManager = NotificationManagerCompat.from(this)
        // Creating a channel with an id that already exists does not add a second channel, so
        // calling this on every onCreate is harmless.
        NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.auth_service_notification_channel),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.let(notificationManager::createNotificationChannel)
    }
}
