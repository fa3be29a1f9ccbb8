package com.zalvono.bee.cam.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalvono.bee.cam.ui.settings.recording.CamRecViewModel

/** The detection-recording editor; its body comes with the recording settings (issue 7). */
@Suppress("UNUSED_PARAMETER")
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
}
