/*
 * Renders one row of the camera settings list by index, in the shape of a lazy list item's
 * content. Setting rows get a click handler that raises one of the caller's MutableState dialog
 * flags for five specific settings and passes every other setting to onClick. Status-info rows and
 * headers are drawn by their own components. This code only ever sets the dialog flags to true, so
 * showing the dialogs and clearing the flags is left to the caller.
 */
package com.zalvono.bee.cam.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalvono.bee.cam.domain.camera.CameraStatus
import com.zalvono.bee.cam.ui.settings.component.SettingHeader
import com.zalvono.bee.cam.ui.settings.component.SettingItem

/**
 * settings should be the same list the lazy list was sized from, because invoke indexes it
 * directly by the index it receives.
 */
class SettingsItemContent(
    private val settings: List<CamSettingsUiState.Item>,
    private val onClick: (item: CamSettingsUiState.Item) -> Unit,
    private val uiState: CamSettingsUiState,
    private val showDisableCameraDialog: MutableState<Boolean>,
    private val showRestartCameraDialog: MutableState<Boolean>,
    private val showRemoveCameraConfirmDialog: MutableState<Boolean>,
    private val showRemoveCameraOptionDialog: MutableState<Boolean>,
    private val showRemoveAndResetCameraOptionDialog: MutableState<Boolean>,
    private val showDeleteRecordingsConfirmDialog: MutableState<Boolean>,
) : @Composable
(LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside the bounds of settings throws from the list lookup before anything is
        // drawn.
        when (val item = settings[index]) {
            is CamSettingsUiState.Item.Setting -> {
                // Remembered under uiState and onClick, so a new handler is created when the UI
                // state or the outer callback changes. The dialog flag holders are captured as
                // they were when the handler was made.
                val onSettingClick =
                    remember(uiState, onClick) {
                        { item: CamSettingsUiState.Item.Setting ->
                            when (item) {
                                is CamSettingsUiState.Item.Setting.DisableCamera -> showDisableCameraDialog.value = true
                                is CamSettingsUiState.Item.Setting.RestartCamera -> showRestartCameraDialog.value = true
                                is CamSettingsUiState.Item.Setting.Remove -> {
                                    // Example: tapping Remove while cameraStatus is DELETED raises
                                    // the confirm flag directly. With any other status, the option
                                    // flag is raised instead.
                                    if (uiState.cameraStatus == CameraStatus.DELETED) {
                                        showRemoveCameraConfirmDialog.value = true
                                    } else {
                                        showRemoveCameraOptionDialog.value = true
                                    }
                                }

                                is CamSettingsUiState.Item.Setting.RemoveAndReset -> showRemoveAndResetCameraOptionDialog.value = true
                                is CamSettingsUiState.Item.Setting.DeleteRecordings -> showDeleteRecordingsConfirmDialog.value = true
                                else -> onClick.invoke(item)
                            }
                        }
                    }
                SettingItem(item = item, onSettingClick = onSettingClick)
            }

            is CamSettingsUiState.Item.CameraStatusInfo -> {
                // Status-info rows get the unfiltered onClick, so none of the dialog routing above
                // applies to them.
                CameraStatus(item = item, onClick = onClick)
            }

            is CamSettingsUiState.Item.Header -> {
                SettingHeader(item = item)
            }
        }
        // The spacer is added after any kind of row, as long as it is last. With five items, index
        // 4 gets it; with a single item, index 0 does.
        if (index == settings.size - 1) {
            Spacer(modifier = Modifier.height(56.dp)) // extra space after the last item
        }
    }
}
