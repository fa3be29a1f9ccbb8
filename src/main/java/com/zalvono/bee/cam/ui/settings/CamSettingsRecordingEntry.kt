/*
 * Shows the recording settings menu through CamRecQualityScreen and turns setting clicks into
 * navigation. ContinueRecording opens the continue-recording editor route, and DetectionRecording
 * opens the detection-recording editor route.
 */
package com.zalvono.bee.cam.ui.settings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.dropUnlessResumed
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zalvono.bee.cam.ui.settings.recording.CamRecQualityScreen

class CamSettingsRecordingEntry(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both navigation actions are wrapped in dropUnlessResumed, so clicks that arrive while
        // the entry is not resumed, such as during a transition, are dropped instead of navigating
        // again.
        val onContinueRecording = dropUnlessResumed {
            navController.navigate(CamSettingsScreenRoute.EditContinueRecording.route)
        }
        val onDetectionRecording = dropUnlessResumed {
            navController.navigate(CamSettingsScreenRoute.EditDetectionRecording.route)
        }
        // Any other Setting value falls to the empty else branch and does nothing.
        val onSettingClick: (CamSettingsUiState.Item.Setting) -> Unit = { setting ->
            when (setting) {
                CamSettingsUiState.Item.Setting.ContinueRecording -> {
                    onContinueRecording()
                }

                CamSettingsUiState.Item.Setting.DetectionRecording -> {
                    onDetectionRecording()
                }

                else -> {}
            }
        }
        CamRecQualityScreen(
            onSettingClick = onSettingClick,
        )
    }
}
