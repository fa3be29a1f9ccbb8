/*
 * Shows the main page as a list of cameras with a row for each, and wires the page's buttons to
 * the other screens. The camera rows come from the repository's camera flow, which is collected
 * only while the activity is started. Every emission clears the list and builds it again. Logging
 * out clears that repository before the login portal is started.
 */
package com.zalvono.dscam.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zalvono.bee.cam.domain.camera.Camera
import com.zalvono.bee.cam.domain.camera.CameraStatusRepository
import com.zalvono.bee.cam.ui.auth.BCAllConnectionActivity
import com.zalvono.bee.cam.ui.auth.BCAuthActivity
import com.zalvono.bee.cam.ui.eventlist.EventListActivity
import com.zalvono.bee.cam.ui.more.BCSystemSettingActivity
import com.zalvono.bee.cam.ui.settings.CamSettingsActivity
import com.zalvono.dscam.databinding.ActivityMainBinding
import com.zalvono.dscam.databinding.ItemCameraBinding
import com.zalvono.dscam.models.FloatingPlayerManager
import com.zalvono.sylibx.beestation.push.presentation.ui.NotificationSettingsActivity
import com.zalvono.sylibx.beestation.push.presentation.ui.history.NotificationHistoryActivity
import kotlinx.coroutines.launch

/** The main page after login: the station's cameras with their status, and the app's entries. */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.eventList.setOnClickListener { openEventList() }
        binding.userManagement.setOnClickListener { startActivity(BCSystemSettingActivity.createUserManagementIntent(this)) }
        binding.notificationSettings.setOnClickListener { startActivity(NotificationSettingsActivity.createIntent(this)) }
        binding.notificationHistory.setOnClickListener { startActivity(NotificationHistoryActivity.createIntent(this)) }
        binding.debugSettings.setOnClickListener { startActivity(DebugSettingActivity.createIntent(this)) }
        binding.allConnections.setOnClickListener { startActivity(BCAllConnectionActivity.createIntent(this)) }
        binding.logout.setOnClickListener { logout() }
        lifecycleScope.launch {
            // The collection stops when the activity stops and restarts on the next start, so rows
            // are not rebuilt while the page is not visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                CameraStatusRepository.cameraListFlow.collect { showCameras(it) }
            }
        }
    }

    private fun showCameras(cameras: List<Camera>) {
        // Each emission replaces every row, so an empty list leaves the page without rows.
        binding.cameraList.removeAllViews()
        cameras.forEach { camera ->
            val row = ItemCameraBinding.inflate(layoutInflater, binding.cameraList, true)
            row.cameraName.text = camera.name
            row.cameraStatus.setText(camera.status.resId)
            row.cameraStatusIcon.setImageResource(camera.status.imgResId)
            // A tap on the row opens the camera's settings, while the recordings button opens the
            // player.
            row.root.setOnClickListener { startActivity(CamSettingsActivity.createIntent(this, camera.id)) }
            row.cameraRecordings.setOnClickListener { openRecordings(camera.id) }
        }
    }

    /** The event list of the station's cameras. */
    private fun openEventList() = startActivity(EventListActivity.createIntent(this))

    /** The camera's recordings open in the floating player. */
    private fun openRecordings(cameraId: Int) = FloatingPlayerManager.open(this, cameraId)

    /** Logs out of the station (the login portal ends the session, keeping the account as a saved one) and shows the portal. */
    private fun logout() {
        // Cleared before leaving, so the next session does not start with this station's cameras.
        CameraStatusRepository.clear()
        startActivity(BCAuthActivity.createLogoutIntent(this))
        // Finished so that Back from the portal does not return to this page.
        finish()
    }
}
