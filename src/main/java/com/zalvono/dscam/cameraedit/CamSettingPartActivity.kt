package com.zalvono.dscam.cameraedit

import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zalvono.bee.cam.data.remote.CameraWebApi
import com.zalvono.bee.cam.domain.camera.CameraStatus
import com.zalvono.bee.cam.ui.extension.observeCameraStatus
import com.zalvono.bee.cam.ui.settings.launchOnStation
import com.zalvono.dscam.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** One part of a camera's settings on the station ("device", "format", ...), each value as text; null until read. */
open class CamSettingPartViewModel(private val context: Context, private val cameraId: Int, private val part: String) : ViewModel() {
    private val _values = MutableStateFlow<Map<String, String>?>(null)
    val values: StateFlow<Map<String, String>?> = _values

    /** Reads the part again (each time its screen comes back to the front); a failure is shown as a toast. */
    fun loadWhenResume() {
        launchOnStation(context) { conn -> _values.value = CameraWebApi.get(conn, cameraId).part(part) }
    }
}

class CamDetectSettingsViewModel(context: Context, cameraId: Int) : CamSettingPartViewModel(context, cameraId, "detection")

/**
 * A camera-edit screen: the part of the settings of the camera of the Int extra "camId", as the station
 * has it. It needs the camera online; when the camera becomes unavailable the screen says so and closes.
 */
abstract class CamSettingPartActivity(private val part: String, @StringRes private val title: Int) : AppCompatActivity() {
    private val cameraId: Int get() = intent.getIntExtra("camId", -1)

    private val viewModel: CamSettingPartViewModel by viewModels {
        viewModelFactory { initializer { CamSettingPartViewModel(applicationContext, cameraId, part) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(title)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.values.filterNotNull().collect { values -> showTextRows(values.map { (name, value) -> "$name: $value" }) }
            }
        }
        observeCameraStatus(cameraId, setOf(CameraStatus.NORMAL))
    }

    override fun onResume() {
        super.onResume()
        viewModel.loadWhenResume()
    }
}

/** Shows the rows as lines of text, one under the other. */
fun AppCompatActivity.showTextRows(rows: List<String>) {
    val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val padding = (16 * resources.displayMetrics.density).toInt()
    rows.forEach { row -> list.addView(TextView(this).apply { text = row; setPadding(padding, padding, padding, padding) }) }
    setContentView(ScrollView(this).apply { addView(list) })
}

class CamDeviceManagementActivity : CamSettingPartActivity("device", R.string.cam_settings_information)

class CamDetectSettingsActivity : CamSettingPartActivity("detection", R.string.cam_rec_detection_target)

class CamVideoAndAudioFormatActivity : CamSettingPartActivity("format", R.string.cam_settings_video_audio_format)

class CamAdjustActivity : CamSettingPartActivity("image", R.string.cam_settings_image)

class CamEditConnectionActivity : CamSettingPartActivity("connection", R.string.cam_settings_edit_connection)

class CamMultiViewActivity : CamSettingPartActivity("multiview", R.string.cam_settings_multi_view)
