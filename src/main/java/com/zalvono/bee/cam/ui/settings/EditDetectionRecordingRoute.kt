/*
 * Shows the detection recording quality editor of CamRecViewModel, or the loading screen while its
 * configuration is being read. It reuses the continuous recording screen with the detection list
 * and sends each pick to updateDetectionRecordingType. The back press goes through handleBackClick
 * together with the Done and dirty dialog states.
 */
package com.zalvono.bee.cam.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalvono.bee.cam.ui.settings.component.LoadingScreen
import com.zalvono.bee.cam.ui.settings.recording.CamContinueRecordingScreen
import com.zalvono.bee.cam.ui.settings.recording.CamRecViewModel

/** The quality of detection recording, chosen like that of continuous recording (ContinueRecordingContent). */
@Composable
internal fun EditDetectionRecordingRoute(
    camRecViewModel: CamRecViewModel,
    navBackStackEntryState: State<NavBackStackEntry?>,
    navController: NavHostController,
    onBackClick: () -> Unit,
    enableActionDoneState: MutableState<Boolean>,
    showActionDoneState: State<Boolean>,
    showDirtyDialogState: MutableState<Boolean>,
) {
    val uiState by camRecViewModel.uiState.collectAsState()
    // Written on every recomposition, so Done is enabled exactly while the edited configuration
    // differs from the saved one.
    enableActionDoneState.value = uiState.isDirty
    // fetchSchedule sets isLoading, so this shows the spinner while the configuration is read
    // again.
    if (uiState.isLoading) {
        LoadingScreen()
    } else {
        CamContinueRecordingScreen(
            isProcessing = uiState.isProcessing,
            radioButtonList = uiState.detectionRecordingType,
            onCheck = camRecViewModel::updateDetectionRecordingType,
            onBackClick = {
                handleBackClick(camRecViewModel, navController, onBackClick, showActionDoneState, navBackStackEntryState, showDirtyDialogState)
            },
        )
    }
}
