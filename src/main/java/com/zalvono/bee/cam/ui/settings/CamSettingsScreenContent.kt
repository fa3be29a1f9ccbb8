/*
 * Hosts the camera settings navigation graph inside the caller's content area. The object is
 * called with the outer padding, lays out a padded full-size box, and places a NavHost in it that
 * starts at the Settings route. Each route maps to one destination, which gets only the view
 * models, callbacks and state holders it needs from the constructor. The five editing destinations
 * (retention, retention days, schedule, continuous recording and detection recording) all receive
 * the same Done-enable, Done-visibility and dirty-dialog holders. Those flags therefore live with
 * the caller and are read and written by whichever edit screen is current.
 */
package com.zalvono.bee.cam.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.zalvono.bee.cam.ui.settings.recording.CamRecViewModel
import com.zalvono.bee.cam.ui.settings.sdcard.CamSDCardViewModel
import com.zalvono.bee.cam.ui.settings.sharing.CamSharingViewModel
import com.zalvono.dscam.cameraedit.CamDetectSettingsViewModel

/**
 * Holds no state of its own: every view model, callback and state holder comes from the caller.
 * Because the class is itself a composable function of PaddingValues, an instance can be passed
 * wherever such a content lambda is expected. navBackStackEntryState is the caller's observed
 * entry and is handed to destinations next to the entry NavHost gives each of them.
 */
class CamSettingsScreenContent(
    private val navController: NavHostController,
    private val camSettingsViewModel: CamSettingsViewModel,
    private val camSdCardViewModel: CamSDCardViewModel,
    private val openCamInformation: () -> Unit,
    private val openCamVideoAndAudioFormatSetting: () -> Unit,
    private val openCamImageSetting: () -> Unit,
    private val openCamEditConnection: () -> Unit,
    private val openMultiView: () -> Unit,
    private val openResetCameraLearnMore: () -> Unit,
    private val navBackStackEntryState: State<NavBackStackEntry?>,
    private val camSharingViewModel: CamSharingViewModel,
    private val openUserPermissionLearnMore: () -> Unit,
    private val openUserManagement: () -> Unit,
    private val camRecViewModel: CamRecViewModel,
    private val openCamDetectionTargetSetting: () -> Unit,
    private val camDetectionViewModel: CamDetectSettingsViewModel,
    private val onBackClick: () -> Unit,
    private val enableActionDoneState: MutableState<Boolean>,
    private val showActionDoneState: State<Boolean>,
    private val showDirtyDialogState: MutableState<Boolean>,
) : @Composable
(PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // The padding is applied before fillMaxSize, so the box fills only the area left inside
        // the caller's insets. TopCenter alignment keeps destination content that is narrower than
        // the box centred horizontally at the top.
        Box(
            modifier =
                Modifier
                    .padding(innerPadding)
                    .fillMaxSize(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The graph-building lambda is remembered under the navController, the four view
            // models, the callbacks and navBackStackEntryState. Its identity therefore stays the
            // same across recompositions, and NavHost does not rebuild the graph unless one of
            // those keys changes. Starting at Settings means a fresh back stack shows the settings
            // list first.
            NavHost(
                navController = navController,
                startDestination = CamSettingsScreenRoute.Settings.route,
                builder =
                    remember<NavGraphBuilder.() -> Unit>(
                        navController,
                        camSettingsViewModel,
                        camSdCardViewModel,
                        openCamInformation,
                        openCamVideoAndAudioFormatSetting,
                        openCamImageSetting,
                        openCamEditConnection,
                        openMultiView,
                        openResetCameraLearnMore,
                        navBackStackEntryState,
                        camSharingViewModel,
                        openUserPermissionLearnMore,
                        openUserManagement,
                        camRecViewModel,
                        openCamDetectionTargetSetting,
                        camDetectionViewModel,
                        onBackClick,
                    ) {
                        {
                            composable(route = CamSettingsScreenRoute.Settings.route) {
                                // The settings list is the only destination given both the general
                                // settings and SD card view models. It also gets the navController
                                // and the open callbacks, passed straight through from the
                                // constructor.
                                SettingsRoute(
                                    camSettingsViewModel = camSettingsViewModel,
                                    camSdCardViewModel = camSdCardViewModel,
                                    navController = navController,
                                    openCamInformation = openCamInformation,
                                    openCamVideoAndAudioFormatSetting = openCamVideoAndAudioFormatSetting,
                                    openCamImageSetting = openCamImageSetting,
                                    openCamEditConnection = openCamEditConnection,
                                    openMultiView = openMultiView,
                                    openResetCameraLearnMore = openResetCameraLearnMore,
                                )
                            }

                            composable(route = CamSettingsScreenRoute.SDCard.route) {
                                // Route content objects are built each time the destination
                                // composes and are invoked at once with the destination's animated
                                // content scope (this) and its NavHost-provided back stack entry
                                // (it).
                                CamSdCardRouteContent(
                                    camSdCardViewModel = camSdCardViewModel,
                                    navBackStackEntry = navBackStackEntryState,
                                )(this, it)
                            }

                            composable(route = CamSettingsScreenRoute.Sharing.route) {
                                // Sharing gets its view model and two callbacks but is not given
                                // the navController.
                                CamSharingRouteContent(
                                    camSharingViewModel = camSharingViewModel,
                                    openUserPermissionLearnMore = openUserPermissionLearnMore,
                                    openUserManagement = openUserManagement,
                                    navBackStackEntry = navBackStackEntryState,
                                )(this, it)
                            }

                            composable(
                                route = CamSettingsScreenRoute.RecordingAndDetection.route,
                            ) {
                                // This is the only destination that receives the detection
                                // settings view model, together with the recording view model and
                                // the navController.
                                CamRecRouteContent(
                                    camRecViewModel = camRecViewModel,
                                    openCamDetectionTargetSetting = openCamDetectionTargetSetting,
                                    navController = navController,
                                    navBackStackEntry = navBackStackEntryState,
                                    camDetectionViewModel = camDetectionViewModel,
                                )(this, it)
                            }

                            composable(route = CamSettingsScreenRoute.EditRecordingQuality.route) {
                                // Recording quality receives only the navController. It takes
                                // neither the recording view model nor the shared Done and dirty
                                // holders.
                                CamSettingsRecordingEntry(
                                    navController = navController,
                                )(this, it)
                            }

                            composable(route = CamSettingsScreenRoute.EditRecordingRetention.route) {
                                // From here on, the edit destinations all take the recording view
                                // model, the caller's back action and the three shared holders.
                                // Since these are the same objects, a value one edit screen writes
                                // is still there when another edit screen opens, unless that
                                // screen sets it again.
                                CamRecRetentionEntry(
                                    camRecViewModel = camRecViewModel,
                                    navController = navController,
                                    navBackStackEntry = navBackStackEntryState,
                                    onBackClick = onBackClick,
                                    enableActionDone = enableActionDoneState,
                                    showActionDone = showActionDoneState,
                                    showDirtyDialog = showDirtyDialogState,
                                )(this, it)
                            }

                            composable(route = CamSettingsScreenRoute.EditRecordingRetentionDays.route) {
                                CamRecRetentionDaysEntry(
                                    camRecViewModel = camRecViewModel,
                                    navBackStackEntry = navBackStackEntryState,
                                    navController = navController,
                                    onBackClick = onBackClick,
                                    enableActionDone = enableActionDoneState,
                                    showActionDone = showActionDoneState,
                                    showDirtyDialog = showDirtyDialogState,
                                )(this, it)
                            }

                            composable(route = CamSettingsScreenRoute.EditSchedule.route) {
                                // Schedule editing takes the same argument set as the two
                                // retention screens. Only the order of the named arguments
                                // differs, which has no effect on the call.
                                RecDetectEditContent(
                                    camRecViewModel = camRecViewModel,
                                    navBackStackEntry = navBackStackEntryState,
                                    navController = navController,
                                    onBackClick = onBackClick,
                                    enableActionDone = enableActionDoneState,
                                    showActionDone = showActionDoneState,
                                    showDirtyDialog = showDirtyDialogState,
                                )(this, it)
                            }

                            composable(route = CamSettingsScreenRoute.EditContinueRecording.route) {
                                ContinueRecordingContent(
                                    camRecViewModel = camRecViewModel,
                                    navBackStackEntry = navBackStackEntryState,
                                    navController = navController,
                                    onBackClick = onBackClick,
                                    enableActionDone = enableActionDoneState,
                                    showActionDone = showActionDoneState,
                                    showDirtyDialog = showDirtyDialogState,
                                )(this, it)
                            }

                            composable(route = CamSettingsScreenRoute.EditDetectionRecording.route) {
                                // Unlike the other sub-destinations, this route is a plain
                                // composable call rather than an object invoked with (this, it).
                                // It gets neither the animated scope nor the NavHost-provided
                                // entry, only navBackStackEntryState from the caller.
                                EditDetectionRecordingRoute(
                                    camRecViewModel = camRecViewModel,
                                    navBackStackEntryState = navBackStackEntryState,
                                    navController = navController,
                                    onBackClick = onBackClick,
                                    enableActionDoneState = enableActionDoneState,
                                    showActionDoneState = showActionDoneState,
                                    showDirtyDialogState = showDirtyDialogState,
                                )
                            }
                        }
                    },
            )
        }
    }
}
