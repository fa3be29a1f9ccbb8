/*
 * Holds the state of one camera's settings list and runs the list's actions on the station.
 * Creating the view model launches load, which reads the camera through CameraWebApi and turns it
 * into the ordered rows of itemsOf. Every action goes through act: it marks isProcessing, calls
 * the station, asks CameraStatusRepository to refresh, and then reads the camera again unless it
 * was removed. Any failure, including having no login, ends in fail, which clears both busy flags
 * and stores the error text the screen shows until clearError.
 */
package com.zalvono.bee.cam.ui.settings

import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalvono.bee.cam.data.remote.CameraWebApi
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.bee.cam.domain.camera.CameraStatus
import com.zalvono.bee.cam.domain.camera.CameraStatusRepository
import com.zalvono.dscam.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The settings list of one camera: its status row, its settings, and the error of the last call. */
data class CamSettingsUiState(
    val isLoading: Boolean = true,
    val isProcessing: Boolean = false,
    val cameraName: String = "",
    val cameraStatus: CameraStatus = CameraStatus.UNKNOWN,
    val settings: List<Item> = emptyList(),
    val error: String? = null,
) {
    /**
     * Rows of the list in display order, and the screen picks a composable by subtype. Rows that
     * carry data are classes, while fixed rows are data objects, so clicks on those rows are
     * matched by equality.
     */
    sealed interface Item {
        /**
         * title is a string resource, and a null summary leaves the row without its second line in
         * SettingItem.
         */
        sealed class Setting(@StringRes val title: Int, val summary: String? = null) : Item {
            class Information(summary: String?) : Setting(R.string.cam_settings_information, summary)
            class VideoAndAudioFormat(summary: String?) : Setting(R.string.cam_settings_video_audio_format, summary)
            data object Image : Setting(R.string.cam_settings_image)
            class EditConnection(summary: String?) : Setting(R.string.cam_settings_edit_connection, summary)
            data object MultiView : Setting(R.string.cam_settings_multi_view)
            data object RecordingAndDetection : Setting(R.string.cam_settings_recording_detection)
            data object SDCard : Setting(R.string.cam_settings_sd_card)
            data object Sharing : Setting(R.string.cam_settings_sharing)
            data object DisableCamera : Setting(R.string.cam_settings_disable)
            data object RestartCamera : Setting(R.string.cam_settings_restart)
            class DeleteRecordings(summary: String?) : Setting(R.string.cam_settings_delete_recordings, summary)
            data object Remove : Setting(R.string.cam_settings_remove)
            data object RemoveAndReset : Setting(R.string.cam_settings_remove_and_reset)
            /**
             * ContinueRecording and DetectionRecording are not in itemsOf; they are the two rows
             * of the recording quality screen.
             */
            data object ContinueRecording : Setting(R.string.cam_settings_continue_recording)
            data object DetectionRecording : Setting(R.string.cam_settings_detection_recording)
        }

        data class CameraStatusInfo(val cameraStatus: CameraStatus) : Item

        data class Header(@StringRes val title: Int) : Item
    }
}

/** Reads the camera's settings from the station and runs the actions of the settings list on it. */
class CamSettingsViewModel(private val context: Context, private val cameraId: Int) : ViewModel() {
    /**
     * Only this class writes the state; the screen sees the read-only view below.
     */
    private val _uiState = MutableStateFlow(CamSettingsUiState())
    val uiState: StateFlow<CamSettingsUiState> = _uiState.asStateFlow()

    init {
        // isLoading starts true, so the screen shows loading until this first read ends, whether
        // it succeeds or fails.
        viewModelScope.launch { load() }
    }

    fun disable() = act("disable")

    fun restart() = act("restart")

    /**
     * deleteRecordings is sent only by the two remove calls; every other action passes null.
     */
    fun remove(deleteRecordings: Boolean) = act("remove", deleteRecordings, reload = false)

    fun removeAndReset(deleteRecordings: Boolean) = act("remove_reset", deleteRecordings, reload = false)

    fun deleteRecordings() = act("delete_recordings")

    fun clearError() = _uiState.update { it.copy(error = null) }

    /**
     * A failed call still refreshes the status and, when reload is set, reads the camera again, so
     * the list follows the station after either outcome.
     */
    private fun act(method: String, deleteRecordings: Boolean? = null, reload: Boolean = true) {
        viewModelScope.launch {
            _uiState.update { it.copy(isProcessing = true) }
            try {
                CameraWebApi.act(connection(), method, cameraId, deleteRecordings)
            } catch (e: Exception) {
                fail(e)
            }
            // the main page and the watchers of the camera's status see the change at once
            CameraStatusRepository.refresh()
            // a removed camera has no settings left to read; its host closes when the list loses it
            if (reload) load()
        }
    }

    private suspend fun load() {
        try {
            // connection() throws when there is no login, and that lands in the catch like a
            // failed read.
            val camera = CameraWebApi.get(connection(), cameraId)
            _uiState.update {
                // Replaces the whole list in one update and clears both busy flags, which also
                // ends the processing state that act set.
                it.copy(isLoading = false, isProcessing = false, cameraName = camera.name, cameraStatus = camera.cameraStatus, settings = itemsOf(camera))
            }
        } catch (e: Exception) {
            fail(e)
        }
    }

    private fun fail(e: Exception) = _uiState.update {
        // errorText gives the web API's message for a WebApiException and the generic error string
        // for anything else, such as the missing login.
        it.copy(isLoading = false, isProcessing = false, error = e.errorText(context))
    }

    private fun connection() = BCLoginManager.getConnectionManager(context) ?: throw IllegalStateException("not logged in")

    /**
     * Seventeen rows: the status row, then three headed groups for the camera, recording and
     * management. A summary the station's parts lack is null and shows no second line. The
     * recordings summary is the formatted count string, for example the count of 12.
     */
    private fun itemsOf(camera: CameraWebApi.CameraVo): List<CamSettingsUiState.Item> = listOf(
        CamSettingsUiState.Item.CameraStatusInfo(camera.cameraStatus),
        CamSettingsUiState.Item.Header(R.string.cam_settings_header_camera),
        CamSettingsUiState.Item.Setting.Information(camera.part("device")["model"]),
        CamSettingsUiState.Item.Setting.VideoAndAudioFormat(camera.part("format")["resolution"]),
        CamSettingsUiState.Item.Setting.Image,
        CamSettingsUiState.Item.Setting.EditConnection(camera.part("connection")["network"]),
        CamSettingsUiState.Item.Setting.MultiView,
        CamSettingsUiState.Item.Header(R.string.cam_settings_header_recording),
        CamSettingsUiState.Item.Setting.RecordingAndDetection,
        CamSettingsUiState.Item.Setting.SDCard,
        CamSettingsUiState.Item.Setting.Sharing,
        CamSettingsUiState.Item.Header(R.string.cam_settings_header_manage),
        CamSettingsUiState.Item.Setting.DisableCamera,
        CamSettingsUiState.Item.Setting.RestartCamera,
        CamSettingsUiState.Item.Setting.DeleteRecordings(context.getString(R.string.cam_settings_recording_count, camera.recordings)),
        CamSettingsUiState.Item.Setting.Remove,
        CamSettingsUiState.Item.Setting.RemoveAndReset,
    )
}
