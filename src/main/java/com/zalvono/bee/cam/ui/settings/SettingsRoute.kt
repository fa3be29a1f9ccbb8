/*
 * Draws one camera's settings list from CamSettingsViewModel and owns the confirmation dialogs of
 * its actions. Six remembered flags decide which dialog is shown. They are handed to
 * SettingsItemContent with the rows, and each ConfirmDialog below turns its flag off and calls the
 * matching view model action on OK. Navigation rows either call the lambdas the caller gives or
 * move to another screen of this graph by route name. A failed call's error text shows in an alert
 * until it is dismissed.
 */
package com.zalvono.bee.cam.ui.settings

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.zalvono.bee.cam.domain.camera.CameraStatus
import com.zalvono.bee.cam.ui.settings.component.LoadingScreen
import com.zalvono.bee.cam.ui.settings.sdcard.CamSDCardViewModel
import com.zalvono.dscam.R

/**
 * The settings list of the camera (its status row first) and the dialogs of its actions: disable,
 * restart, remove (options, or a plain confirmation for a camera already deleted), remove and reset,
 * and delete recordings. The other rows open their screen.
 */
@Composable
internal fun SettingsRoute(
    camSettingsViewModel: CamSettingsViewModel,
    camSdCardViewModel: CamSDCardViewModel,
    navController: NavHostController,
    openCamInformation: () -> Unit,
    openCamVideoAndAudioFormatSetting: () -> Unit,
    openCamImageSetting: () -> Unit,
    openCamEditConnection: () -> Unit,
    openMultiView: () -> Unit,
    openResetCameraLearnMore: () -> Unit,
) {
    val uiState by camSettingsViewModel.uiState.collectAsState()
    // These flags use plain remember, not the saveable kind, so an open dialog does not survive
    // recreation of the composition.
    val showDisableCameraDialog = remember { mutableStateOf(false) }
    val showRestartCameraDialog = remember { mutableStateOf(false) }
    val showRemoveCameraConfirmDialog = remember { mutableStateOf(false) }
    val showRemoveCameraOptionDialog = remember { mutableStateOf(false) }
    val showRemoveAndResetCameraOptionDialog = remember { mutableStateOf(false) }
    val showDeleteRecordingsConfirmDialog = remember { mutableStateOf(false) }
    // Only navigation is handled here. The action rows and the headers fall to else, and their
    // dialogs depend on the flags handed to SettingsItemContent.
    val onClick = { item: CamSettingsUiState.Item ->
        when (item) {
            // an unavailable camera's status leads to the page on what can be done about it
            is CamSettingsUiState.Item.CameraStatusInfo -> if (item.cameraStatus != CameraStatus.NORMAL) openResetCameraLearnMore()
            is CamSettingsUiState.Item.Setting.Information -> openCamInformation()
            is CamSettingsUiState.Item.Setting.VideoAndAudioFormat -> openCamVideoAndAudioFormatSetting()
            // Data objects are matched by equality, and the classes with summaries by is.
            CamSettingsUiState.Item.Setting.Image -> openCamImageSetting()
            is CamSettingsUiState.Item.Setting.EditConnection -> openCamEditConnection()
            CamSettingsUiState.Item.Setting.MultiView -> openMultiView()
            // These three rows go to screens of the settings graph, and the route is the enum
            // constant's name.
            CamSettingsUiState.Item.Setting.RecordingAndDetection -> navController.navigate(CamSettingsScreenRoute.RecordingAndDetection.route)
            CamSettingsUiState.Item.Setting.SDCard -> navController.navigate(CamSettingsScreenRoute.SDCard.route)
            CamSettingsUiState.Item.Setting.Sharing -> navController.navigate(CamSettingsScreenRoute.Sharing.route)
            else -> Unit
        }
    }
    // Loading covers only the first read; later reloads keep the list on screen, because load
    // never sets isLoading back to true.
    if (uiState.isLoading) {
        LoadingScreen()
    } else {
        LazyColumn {
            // called in a lambda: SettingsItemContent, a class, has no bridge for being handed over as the item lambda
            items(uiState.settings.size) { index ->
                SettingsItemContent(
                    uiState.settings, onClick, uiState, showDisableCameraDialog, showRestartCameraDialog, showRemoveCameraConfirmDialog,
                    showRemoveCameraOptionDialog, showRemoveAndResetCameraOptionDialog, showDeleteRecordingsConfirmDialog,
                )(this, index)
            }
        }
    }
    // Each call draws nothing while its flag is false, so all six can stay in the composition.
    ConfirmDialog(showDisableCameraDialog, R.string.cam_settings_disable_confirm) { camSettingsViewModel.disable() }
    ConfirmDialog(showRestartCameraDialog, R.string.cam_settings_restart_confirm) { camSettingsViewModel.restart() }
    // The plain confirmation never deletes recordings.
    ConfirmDialog(showRemoveCameraConfirmDialog, R.string.cam_settings_remove_confirm) { camSettingsViewModel.remove(false) }
    // The checkbox value becomes deleteRecordings: for example, checking it and pressing OK calls
    // remove(true), which removes the camera without reloading the list.
    ConfirmDialog(showRemoveCameraOptionDialog, R.string.cam_settings_remove_option, R.string.cam_settings_option_delete_recordings) {
        camSettingsViewModel.remove(it)
    }
    ConfirmDialog(showRemoveAndResetCameraOptionDialog, R.string.cam_settings_remove_and_reset_option, R.string.cam_settings_option_delete_recordings) {
        camSettingsViewModel.removeAndReset(it)
    }
    ConfirmDialog(showDeleteRecordingsConfirmDialog, R.string.cam_settings_delete_recordings_confirm) { camSettingsViewModel.deleteRecordings() }
    // Both dismissing and OK clear the error, which removes the alert on the next state.
    uiState.error?.let { error ->
        AlertDialog(
            onDismissRequest = camSettingsViewModel::clearError,
            title = { Text(stringResource(R.string.error)) },
            text = { Text(error) },
            confirmButton = { TextButton(onClick = camSettingsViewModel::clearError) { Text(stringResource(R.string.str_ok)) } },
        )
    }
}

/** The status row: the camera's status icon and label. */
@Composable
internal fun CameraStatus(item: CamSettingsUiState.Item.CameraStatusInfo, onClick: (CamSettingsUiState.Item) -> Unit) {
    // A click passes the row back, and SettingsRoute opens the learn-more page only when the
    // status is not NORMAL. Because tint is Unspecified, the icon keeps its own colors, and it has
    // no description because the label beside it names the status.
    ListItem(
        headlineContent = { Text(stringResource(item.cameraStatus.resId)) },
        modifier = Modifier.clickable { onClick(item) },
        leadingContent = { Icon(painterResource(item.cameraStatus.imgResId), contentDescription = null, tint = Color.Unspecified) },
    )
}

/** Asks before an action; with an [option] it offers that choice too and hands it to [onConfirm]. */
@Composable
private fun ConfirmDialog(show: MutableState<Boolean>, @StringRes message: Int, @StringRes option: Int? = null, onConfirm: (Boolean) -> Unit) {
    // Returning before remember drops the remembered check when the dialog closes, so each opening
    // starts unchecked.
    if (!show.value) return
    val checked = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { show.value = false },
        text = {
            Column {
                Text(stringResource(message))
                // Without an option nothing can change checked, so onConfirm then always receives
                // false.
                if (option != null) {
                    // The whole row toggles, and the Checkbox has no handler of its own, so one
                    // tap is not counted twice.
                    Row(Modifier.toggleable(checked.value) { checked.value = it }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = checked.value, onCheckedChange = null)
                        Text(stringResource(option))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { show.value = false; onConfirm(checked.value) }) { Text(stringResource(R.string.str_ok)) }
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text(stringResource(R.string.str_cancel)) } },
    )
}
