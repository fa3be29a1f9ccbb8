package com.zalvono.bee.cam.ui.settings.recording

import android.content.Context
import androidx.lifecycle.ViewModel
import com.zalvono.bee.cam.ui.settings.model.RecordingUiAction
import com.zalvono.svslib.core.define.CamDefine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The recording and detection settings of the camera as the editors show them. */
data class CamRecDetectUiState(
    val isLoading: Boolean = false,
    val isProcessing: Boolean = false,
    val isDirty: Boolean = false,
    val isRetentionEnable: Boolean = false,
    val retentionDays: Int? = null,
    val continueRecordingType: List<Pair<CamDefine.RecordingType, Boolean>> = emptyList(),
)

/**
 * The camera's recording and detection settings. Reading and writing them on the station comes with
 * the recording settings (issue 7); until then it holds an empty loaded state and changes nothing.
 */
@Suppress("UNUSED_PARAMETER")
class CamRecViewModel(context: Context, cameraId: Int) : ViewModel() {
    val uiState: StateFlow<CamRecDetectUiState> = MutableStateFlow(CamRecDetectUiState())

    fun updateRetentionDays(days: Int) {}

    fun updateRecordingKeepByTime(keepByTime: Boolean) {}

    fun updateContinueRecordingType(type: CamDefine.RecordingType) {}

    fun updateSchedule(schedule: Map<IntRange, Pair<Int, Int>>) {}

    fun showDialog(dialog: RecordingUiAction.ShowDialog) {}

    fun fetchSchedule() {}

    fun showWizardIfNeed() {}

    /** Done in the top bar: the editors' changes go to the station. */
    fun save() {}

    /** The dirty dialog's confirmation: the editors' changes are dropped. */
    fun discardChanges() {}
}
