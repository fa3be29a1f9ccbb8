/*
 * A started, non-bindable service that listens for relay events for as long as it is alive and
 * remembers which server to watch. Its companion methods send the start and update intents, and
 * onStartCommand stores the server info. The RelayEventCallback compares incoming events with that
 * info and calls updateFloatingIcon. FloatingIconManager must be initialised before any icon
 * update or onDestroy, because getInstance throws otherwise.
 */
package com.zalvono.sylibx.beestation.qc.status.monitoring

import android.app.Service
import android.content.Context
import android.content.Intent
import com.zalvono.sylibx.beestation.qc.status.R
import com.zalvono.sylibx.beestation.qc.status.floatingicon.FloatingIconManager
import com.zalvono.sylibx.syhttp3.events.RelayEventManager

internal class MonitorQcStatusService : Service() {
    /**
     * Built once per service instance, so the same object is both added and removed.
     */
    private val relayEventCallback = RelayEventCallback(this)

    /**
     * While this is null, the callback ignores every event.
     */
    var monitoringServerInfo: MonitoringServerInfo? = null // Server info for monitoring

    override fun onCreate() {
        super.onCreate()
        // onCreate runs once per instance, while onStartCommand can run many times, so the
        // callback is never registered twice.
        RelayEventManager.addCallback(relayEventCallback)
    }

    // onStartCommand is called each time the service is started (or restarted)
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        when (intent?.action) {
            // Starting the service is the whole effect here; onCreate has already registered the
            // callback.
            ACTION_START_MONITORING -> {
            }

            ACTION_UPDATE_SERVER_INFO -> {
                // An intent without a server id sets the info to null, which stops all icon
                // updates until a later update supplies an id.
                monitoringServerInfo = getServerId(intent)?.let {
                    MonitoringServerInfo(it, isHttps(intent))
                }
            }
        }
        // If the system kills the service, START_STICKY recreates it with a null intent. That
        // intent matches no action, so the info stays null until updateServerInfo runs again.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        monitoringServerInfo = null
        // Dismisses the icon before unregistering, so a stopped service leaves no stale badge
        // behind.
        FloatingIconManager.getInstance().dismissFloatingIcon()
        RelayEventManager.removeCallback(relayEventCallback)
    }

    fun updateFloatingIcon(connectivity: Int) {
        val connectivityIconRes = connectivity.getConnectivityIconRes()
        FloatingIconManager.getInstance().showFloatingIcon(connectivityIconRes)
    }

    /**
     * 0 is the code used for "not connected"; 1–7 follow the same order as toConnectivityString.
     */
    private fun Int.getConnectivityIconRes(): Int {
        return when (this) {
            0 -> R.drawable.lib_qc_status_ic_not_connected
            1 -> R.drawable.lib_qc_status_ic_ip
            2 -> R.drawable.lib_qc_status_ic_internal
            3 -> R.drawable.lib_qc_status_ic_ddns
            4 -> R.drawable.lib_qc_status_ic_fqdn
            5 -> R.drawable.lib_qc_status_ic_external
            6 -> R.drawable.lib_qc_status_ic_punch
            7 -> R.drawable.lib_qc_status_ic_tunnel
            else -> R.drawable.lib_qc_status_ic_unknown
        }
    }

    private fun getServerId(intent: Intent): String? {
        return intent.getStringExtra(KEY_SERVER_ID)
    }

    private fun isHttps(intent: Intent): Boolean {
        return intent.getBooleanExtra(KEY_IS_HTTPS, false)
    }

    override fun onBind(intent: Intent?): Nothing? = null

    companion object {
        private const val KEY_SERVER_ID = "key_server_id"
        private const val KEY_IS_HTTPS = "key_is_https"
        private const val ACTION_START_MONITORING = "ACTION_START_MONITORING"
        private const val ACTION_UPDATE_SERVER_INFO = "ACTION_UPDATE_SERVER_INFO"

        fun startMonitoring(
            context: Context,
        ) {
            Intent(context, MonitorQcStatusService::class.java).apply {
                action = ACTION_START_MONITORING
                // Each call delivers another onStartCommand to the running instance, or creates
                // one first.
                context.startService(this)
            }
        }

        fun updateServerInfo(
            context: Context,
            serverId: String?,
            isHttps: Boolean,
        ) {
            Intent(context, MonitorQcStatusService::class.java).apply {
                action = ACTION_UPDATE_SERVER_INFO
                putExtra(KEY_SERVER_ID, serverId)
                putExtra(KEY_IS_HTTPS, isHttps)
                context.startService(this)
            }
        }

        fun stopMonitoring(context: Context) {
            // A single stop ends the service however many times it was started, which leads to
            // onDestroy.
            context.stopService(Intent(context, MonitorQcStatusService::class.java))
        }
    }
}
