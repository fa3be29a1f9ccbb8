/*
 * Draws the camera settings screen: a top bar over the settings graph, the dirty-changes dialog
 * and the recording-schedule dialogs. The Done button appears only on routes flagged
 * hasActionDone, and its enabled state is set by the graph content. Three pieces of state are
 * created here and handed to the content: Done shown, Done enabled and the dirty dialog. The back
 * button goes through handleBackClick, which uses the same states and the back stack. Done saves
 * CamRecViewModel's changes and pops the editor; the dirty dialog's OK discards them and pops.
 */
package com.zalvono.bee.cam.ui.settings

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.zalvono.bee.cam.ui.settings.model.RecordingUiAction
import com.zalvono.bee.cam.ui.settings.recording.CamRecViewModel
import com.zalvono.bee.cam.ui.settings.sdcard.CamSDCardViewModel
import com.zalvono.bee.cam.ui.settings.sharing.CamSharingViewModel
import com.zalvono.dscam.R
import com.zalvono.dscam.cameraedit.CamDetectSettingsViewModel

/**
 * The camera settings: a top bar (back; Done on the editors) over the settings graph
 * (CamSettingsScreenContent), and the dialog that asks before unsaved changes are dropped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CamSettingsScreen(
    camSettingsViewModel: CamSettingsViewModel,
    camSharingViewModel: CamSharingViewModel,
    camSDCardViewModel: CamSDCardViewModel,
    camRecViewModel: CamRecViewModel,
    camDetectionViewModel: CamDetectSettingsViewModel,
    navController: NavHostController,
    openCamInformation: () -> Unit,
    openCamDetectionTargetSetting: () -> Unit,
    openCamVideoAndAudioFormatSetting: () -> Unit,
    openCamImageSetting: () -> Unit,
    openCamEditConnection: () -> Unit,
    openUserManagement: () -> Unit,
    openMultiView: () -> Unit,
    openUserPermissionLearnMore: () -> Unit,
    openResetCameraLearnMore: () -> Unit,
    onBackClick: () -> Unit,
) {
    // Recomposes whenever the settings view model emits; the title uses the camera name from it.
    val uiState by camSettingsViewModel.uiState.collectAsState()
    // Reading the collected state's value here subscribes this composable to dialog changes; null
    // means no recording dialog.
    val recordingDialog = camRecViewModel.uiState.collectAsState().value.dialog
    // The current back-stack entry as state, so route changes recompose the top bar.
    val navBackStackEntryState = navController.currentBackStackEntryAsState()
    // Recomputed only when the back-stack entry changes. It is true when the current route belongs
    // to a route flagged hasActionDone.
    val showActionDoneState = remember {
        derivedStateOf { CamSettingsScreenRoute.entries.any { it.hasActionDone && it.route == navBackStackEntryState.value?.destination?.route } }
    }
    // Never set in this function; it is passed to the content, which decides when Done is usable.
    val enableActionDoneState = remember { mutableStateOf(false) }
    // Set by handleBackClick; cleared by every button of the dirty dialog and by dismissing it.
    val showDirtyDialogState = remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(uiState.cameraName) },
                navigationIcon = {
                    IconButton(onClick = {
                        handleBackClick(camRecViewModel, navController, onBackClick, showActionDoneState, navBackStackEntryState, showDirtyDialogState)
                    }) {
                        // Color.Unspecified keeps the drawable's own colors.
                        Icon(painterResource(R.drawable.bc_ic_back_arrow), stringResource(R.string.str_back), tint = Color.Unspecified)
                    }
                },
                actions = {
                    if (showActionDoneState.value) {
                        // Saves before popping, so the editor's changes are handed to
                        // CamRecViewModel before leaving it.
                        TextButton(onClick = { camRecViewModel.save(); navController.popBackStack() }, enabled = enableActionDoneState.value) {
                            Text(stringResource(R.string.str_done))
                        }
                    }
                },
            )
        },
    ) { innerPadding ->
        // called here, not handed over: a class with a composable function type as supertype has no
        // bridge for a caller that takes it as a function value
        CamSettingsScreenContent(
            navController, camSettingsViewModel, camSDCardViewModel, openCamInformation, openCamVideoAndAudioFormatSetting,
            openCamImageSetting, openCamEditConnection, openMultiView, openResetCameraLearnMore, navBackStackEntryState,
            camSharingViewModel, openUserPermissionLearnMore, openUserManagement, camRecViewModel, openCamDetectionTargetSetting,
            camDetectionViewModel, onBackClick, enableActionDoneState, showActionDoneState, showDirtyDialogState,
        )(innerPadding)
    }
    // OK discards the recording changes and then goes back one screen; Cancel or dismissing only
    // hides the dialog and stays.
    if (showDirtyDialogState.value) {
        AlertDialog(
            onDismissRequest = { showDirtyDialogState.value = false },
            text = { Text(stringResource(R.string.cam_settings_discard_changes)) },
            confirmButton = {
                TextButton(onClick = {
                    showDirtyDialogState.value = false
                    camRecViewModel.discardChanges()
                    navController.popBackStack()
                }) { Text(stringResource(R.string.str_ok)) }
            },
            dismissButton = { TextButton(onClick = { showDirtyDialogState.value = false }) { Text(stringResource(R.string.str_cancel)) } },
        )
    }
    // the schedule editor's dialogs: "always" asks first; the first visit explains the editor
    recordingDialog?.let { dialog ->
        val always = dialog == RecordingUiAction.ShowDialog.RecordingScheduleSetDialog
        // An "always" dialog offers OK and Cancel; the wizard dialog offers only OK. Dismissing
        // either calls dismissDialog.
        AlertDialog(
            onDismissRequest = camRecViewModel::dismissDialog,
            text = { Text(stringResource(if (always) R.string.cam_rec_always_confirm else R.string.cam_rec_schedule_wizard)) },
            confirmButton = { TextButton(onClick = camRecViewModel::confirmDialog) { Text(stringResource(R.string.str_ok)) } },
            dismissButton = if (always) ({ TextButton(onClick = camRecViewModel::dismissDialog) { Text(stringResource(R.string.str_cancel)) } }) else null,
        )
    }
}

/**
 * Back in the settings: an editor with unsaved changes asks first (the dirty dialog); otherwise the
 * graph goes back one screen, and from the list the settings are left (onBackClick).
 */
internal fun handleBackClick(
    camRecViewModel: CamRecViewModel,
    navController: NavHostController,
    onBackClick: () -> Unit,
    showActionDoneState: State<Boolean>,
    navBackStackEntry: State<NavBackStackEntry?>,
    showDirtyDialog: MutableState<Boolean>,
) {
    // Checked in order. On a Done route with dirty recording state, only the dialog is shown. On
    // the settings list route, onBackClick is called. Anything else pops one screen, including a
    // null back-stack entry. The dirty flag is read directly from CamRecViewModel's current value.
    when {
        showActionDoneState.value && camRecViewModel.uiState.value.isDirty -> showDirtyDialog.value = true
        navBackStackEntry.value?.destination?.route == CamSettingsScreenRoute.Settings.route -> onBackClick()
        else -> navController.popBackStack()
    }
}
