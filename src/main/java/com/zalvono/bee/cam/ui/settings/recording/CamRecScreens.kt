package com.zalvono.bee.cam.ui.settings.recording

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.zalvono.bee.cam.ui.settings.CamSettingsUiState
import com.zalvono.bee.cam.ui.settings.component.SettingItem
import com.zalvono.dscam.R
import com.zalvono.svslib.core.define.CamDefine

// The recording and detection screens. Here: their entries only; the editors' bodies come with the
// recording settings (issue 7).

@Suppress("UNUSED_PARAMETER")
@Composable
fun CamRecDetectScreen(
    state: CamRecDetectUiState,
    openDetectionTarget: () -> Unit,
    onSchedule: () -> Unit,
    onQuality: () -> Unit,
    onRetention: () -> Unit,
) {
    Column {
        listOf(
            R.string.cam_rec_detection_target to openDetectionTarget,
            R.string.cam_rec_schedule to onSchedule,
            R.string.cam_rec_quality to onQuality,
            R.string.cam_rec_retention to onRetention,
        ).forEach { (title, onClick) ->
            ListItem(headlineContent = { Text(stringResource(title)) }, modifier = Modifier.clickable(onClick = onClick))
        }
    }
}

@Composable
fun CamRecQualityScreen(onSettingClick: (CamSettingsUiState.Item.Setting) -> Unit) {
    Column {
        SettingItem(CamSettingsUiState.Item.Setting.ContinueRecording, onSettingClick)
        SettingItem(CamSettingsUiState.Item.Setting.DetectionRecording, onSettingClick)
    }
}

@Suppress("UNUSED_PARAMETER")
@Composable
fun CamRecDetectEditScreen(
    modifier: Modifier = Modifier,
    state: CamRecDetectUiState,
    onScheduleChange: (Map<IntRange, Pair<Int, Int>>) -> Unit,
    onAlwaysSelect: () -> Unit,
    onBackClick: () -> Unit,
) {
}

@Suppress("UNUSED_PARAMETER")
@Composable
fun CamContinueRecordingScreen(
    modifier: Modifier = Modifier,
    isProcessing: Boolean,
    radioButtonList: List<Pair<CamDefine.RecordingType, Boolean>>,
    onCheck: (CamDefine.RecordingType) -> Unit,
    onBackClick: () -> Unit,
) {
}

@Suppress("UNUSED_PARAMETER")
@Composable
fun CamRecRetentionScreen(
    isProcessing: Boolean,
    keepByTime: Boolean,
    retentionDays: Int?,
    onKeepByTimeChange: (Boolean) -> Unit,
    onRetentionDaysClick: () -> Unit,
    onBack: () -> Unit,
) {
}

@Suppress("UNUSED_PARAMETER")
@Composable
fun CamRecRetentionDaysScreen(isProcessing: Boolean, retentionDays: Int, onRetentionDaysChange: (Int) -> Unit, onBack: () -> Unit) {
}
