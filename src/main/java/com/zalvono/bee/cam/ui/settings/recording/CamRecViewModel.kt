package com.zalvono.bee.cam.ui.settings.recording

import android.content.Context
import androidx.lifecycle.ViewModel
import com.zalvono.bee.cam.data.remote.CameraSettingsWebApi
import com.zalvono.bee.cam.ui.settings.launchOnStation
import com.zalvono.bee.cam.ui.settings.model.RecordingUiAction
import com.zalvono.svslib.core.define.CamDefine
import com.zalvono.sylibx.webapi.ConnectionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The camera's recording configuration (see CameraSettingsWebApi.RecordingVo). */
data class RecordingConfig(
    val continuousType: CamDefine.RecordingType = CamDefine.RecordingType.HIGH,
    val detectionType: CamDefine.RecordingType = CamDefine.RecordingType.HIGH,
    val retentionEnable: Boolean = false,
    val retentionDays: Int? = null,
    val schedule: Map<CellPosition, RecordingMode> = emptyMap(),
)

/** The recording and detection settings of the camera as the editors show them: as saved on the station, and as edited. */
data class CamRecDetectUiState(
    val isLoading: Boolean = true,
    val isProcessing: Boolean = false,
    val saved: RecordingConfig = RecordingConfig(),
    val config: RecordingConfig = RecordingConfig(),
    val dialog: RecordingUiAction.ShowDialog? = null,
) {
    val isDirty: Boolean get() = config != saved
    val isRetentionEnable: Boolean get() = config.retentionEnable
    val retentionDays: Int? get() = config.retentionDays
    val continueRecordingType: List<Pair<CamDefine.RecordingType, Boolean>> get() = typesChecking(config.continuousType)
    val detectionRecordingType: List<Pair<CamDefine.RecordingType, Boolean>> get() = typesChecking(config.detectionType)

    private fun typesChecking(type: CamDefine.RecordingType) = CamDefine.RecordingType.entries.map { it to (it == type) }
}

/**
 * The camera's recording and detection settings. The editors change the edited configuration; Done saves
 * it to the station, the dirty dialog drops it. Calls to the station run one at a time in the order asked,
 * so a fetch after Done reads what was saved.
 */
class CamRecViewModel(private val context: Context, private val cameraId: Int) : ViewModel() {
    private val _uiState = MutableStateFlow(CamRecDetectUiState())
    val uiState: StateFlow<CamRecDetectUiState> = _uiState.asStateFlow()
    private val station = Mutex()

    fun updateRetentionDays(days: Int) = edit { copy(retentionDays = days) }

    fun updateRecordingKeepByTime(keepByTime: Boolean) = edit { copy(retentionEnable = keepByTime) }

    fun updateContinueRecordingType(type: CamDefine.RecordingType) = edit { copy(continuousType = type) }

    fun updateDetectionRecordingType(type: CamDefine.RecordingType) = edit { copy(detectionType = type) }

    fun updateSchedule(schedule: Map<IntRange, Pair<Int, Int>>) = edit { copy(schedule = schedule.toCells()) }

    fun showDialog(dialog: RecordingUiAction.ShowDialog) = _uiState.update { it.copy(dialog = dialog) }

    fun dismissDialog() = _uiState.update { it.copy(dialog = null) }

    /** The dialog's OK: "always" sets the whole week to continuous recording. */
    fun confirmDialog() {
        if (uiState.value.dialog == RecordingUiAction.ShowDialog.RecordingScheduleSetDialog) {
            edit { copy(schedule = scheduleAll(RecordingMode.Continuous)) }
        }
        dismissDialog()
    }

    /**
     * Reads the configuration from the station (each visit of the overview); the edits start from it. Until the
     * visit's read succeeds the screens show loading, so nothing can be edited or saved.
     */
    fun fetchSchedule() {
        _uiState.update { it.copy(isLoading = true) }
        onStation {
            val config = CameraSettingsWebApi.getRecording(it, cameraId).run {
                RecordingConfig(
                    CamDefine.RecordingType.valueOf(continuousType), CamDefine.RecordingType.valueOf(detectionType),
                    retentionEnable, retentionDays, scheduleOf(schedule),
                )
            }
            _uiState.update { state -> state.copy(isLoading = false, saved = config, config = config) }
        }
    }

    /** The first time the schedule editor opens on this phone, it explains itself. */
    fun showWizardIfNeed() {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (preferences.getBoolean(KEY_WIZARD_SHOWN, false)) return
        preferences.edit().putBoolean(KEY_WIZARD_SHOWN, true).apply()
        showDialog(RecordingUiAction.ShowDialog.ScheduleWizardDialog)
    }

    /** Done in the top bar: the editors' changes go to the station. */
    fun save() {
        val config = uiState.value.config
        onStation {
            CameraSettingsWebApi.setRecording(
                it, cameraId,
                CameraSettingsWebApi.RecordingVo(
                    config.continuousType.name, config.detectionType.name, config.retentionEnable, config.retentionDays,
                    config.schedule.toScheduleText(),
                ),
            )
            _uiState.update { state -> state.copy(saved = config) }
        }
    }

    /** The dirty dialog's confirmation: the editors' changes are dropped. */
    fun discardChanges() = _uiState.update { it.copy(config = it.saved) }

    private fun edit(change: RecordingConfig.() -> RecordingConfig) = _uiState.update { it.copy(config = it.config.change()) }

    private fun onStation(block: suspend (ConnectionManager) -> Unit) = launchOnStation(context) { conn ->
        station.withLock {
            _uiState.update { it.copy(isProcessing = true) }
            try {
                block(conn)
            } finally {
                _uiState.update { it.copy(isProcessing = false) }
            }
        }
    }

    private companion object {
        const val PREFERENCES = "cam_recording"
        const val KEY_WIZARD_SHOWN = "schedule_wizard_shown"
    }
}
