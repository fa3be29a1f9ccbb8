package com.zalvono.bee.cam.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalvono.bee.cam.domain.camera.CameraStatus
import com.zalvono.bee.cam.ui.extension.observeCameraStatus
import com.zalvono.dscam.R

/** Hosts CamSettingsFragment for the camera of the Int extra "camId". */
class CamSettingsActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun createIntent(context: Context, cameraId: Int): Intent =
            Intent(context, CamSettingsActivity::class.java).putExtra("camId", cameraId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // the settings screen has its own top bar
        supportActionBar?.hide()
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, CamSettingsFragment().apply { arguments = intent.extras })
                .commit()
        }
        // any status has its settings; a camera that leaves the station (removed here or elsewhere) closes them
        observeCameraStatus(intent.getIntExtra("camId", -1), CameraStatus.entries.toSet(), R.string.status_deleted, R.string.cam_settings_camera_gone)
    }
}
