package com.zalvono.dscam.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.bee.cam.domain.camera.Camera
import com.zalvono.bee.cam.domain.camera.CameraStatusRepository
import com.zalvono.bee.cam.ui.auth.BCAuthActivity
import com.zalvono.bee.cam.ui.eventlist.EventListActivity
import com.zalvono.bee.cam.ui.more.BCSystemSettingActivity
import com.zalvono.bee.cam.ui.settings.CamSettingsActivity
import com.zalvono.dscam.databinding.ActivityMainBinding
import com.zalvono.dscam.databinding.ItemCameraBinding
import com.zalvono.dscam.models.FloatingPlayerManager
import com.zalvono.sylibx.beestation.push.presentation.ui.NotificationSettingsActivity
import com.zalvono.sylibx.beestation.push.presentation.ui.history.NotificationHistoryActivity
import com.zalvono.sylibx.login.LoginManager
import com.zalvono.sylibx.login.interfaces.LogoutHandler
import com.zalvono.sylibx.login.model.LoginData
import kotlinx.coroutines.launch

/** The main page after login: the station's cameras with their status, and the app's entries. */
class MainActivity : AppCompatActivity(), LogoutHandler {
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
        binding.logout.setOnClickListener { logout() }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                CameraStatusRepository.cameraListFlow.collect { showCameras(it) }
            }
        }
    }

    private fun showCameras(cameras: List<Camera>) {
        binding.cameraList.removeAllViews()
        cameras.forEach { camera ->
            val row = ItemCameraBinding.inflate(layoutInflater, binding.cameraList, true)
            row.cameraName.text = camera.name
            row.cameraStatus.setText(camera.status.resId)
            row.cameraStatusIcon.setImageResource(camera.status.imgResId)
            row.root.setOnClickListener { startActivity(CamSettingsActivity.createIntent(this, camera.id)) }
            row.cameraRecordings.setOnClickListener { openRecordings(camera.id) }
        }
    }

    /** The event list of the station's cameras. */
    private fun openEventList() = startActivity(EventListActivity.createIntent(this))

    /** The camera's recordings open in the floating player. */
    private fun openRecordings(cameraId: Int) = FloatingPlayerManager.open(this, cameraId)

    /** Logs out of the station through the login library, then back to the login portal. */
    private fun logout() {
        val loginData = BCLoginManager.getLoginData(this)
        val conn = BCLoginManager.getConnectionManager(this)
        if (loginData == null || conn == null) return toLoginPortal()
        LoginManager(this, lifecycleScope, logoutHandler = this).logout(loginData, conn.clearableCookieJar)
    }

    override fun onLogoutSuccess(loginData: LoginData) = toLoginPortal()

    // the login is forgotten all the same (the library retries a failed web-login logout later)
    override fun onLogoutFail(exception: Exception, loginData: LoginData) = toLoginPortal()

    private fun toLoginPortal() {
        BCLoginManager.clearLogin(this)
        CameraStatusRepository.clear()
        startActivity(BCAuthActivity.createIntent(this, false))
        finish()
    }
}
