/*
 * Shows the recording and detection settings from CamRecViewModel's UI state and connects its
 * buttons to navigation. invoke collects uiState and shows LoadingScreen while isLoading is true.
 * Otherwise it shows CamRecDetectScreen with the target-setting callback and three route
 * callbacks. It then gives ObserveInitialVisit the current back stack entry, the Settings route
 * and a block that chooses view model calls by destination route.
 */
package com.zalvono.bee.cam.ui.settings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.dropUnlessResumed
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalvono.bee.cam.ui.settings.component.LoadingScreen
import com.zalvono.bee.cam.ui.settings.recording.CamRecDetectScreen
import com.zalvono.bee.cam.ui.settings.recording.CamRecViewModel
import com.zalvono.bee.cam.ui.sideeffect.ObserveInitialVisit
import com.zalvono.dscam.cameraedit.CamDetectSettingsViewModel

class CamRecRouteContent(
    private val camRecViewModel: CamRecViewModel,
    private val openCamDetectionTargetSetting: () -> Unit,
    private val navController: NavHostController,
    private val navBackStackEntry: State<NavBackStackEntry?>,
    private val camDetectionViewModel: CamDetectSettingsViewModel
) {
	@Composable
	operator fun invoke(
		animatedContentScope: AnimatedContentScope,
		backStackEntry: NavBackStackEntry
	) {
		val state by camRecViewModel.uiState.collectAsState()

		if (state.isLoading) {
			LoadingScreen()
		} else {
			CamRecDetectScreen(
				state,
				openCamDetectionTargetSetting,
				dropUnlessResumed { navController.navigate(CamSettingsScreenRoute.EditSchedule.route) },
				dropUnlessResumed { navController.navigate(CamSettingsScreenRoute.EditRecordingQuality.route) },
				dropUnlessResumed { navController.navigate(CamSettingsScreenRoute.EditRecordingRetention.route) }
			)
		}

		// Reading the State's value in composition makes this composable recompose when the back
		// stack entry changes.
		val entry = navBackStackEntry.value

		ObserveInitialVisit(entry, route = CamSettingsScreenRoute.Settings.route) {
			// The route is read from the State again rather than from the captured entry. Any
			// route other than the two below does nothing.
			when (navBackStackEntry.value?.destination?.route) {
				CamSettingsScreenRoute.RecordingAndDetection.route -> {
					camRecViewModel.fetchSchedule()
					camDetectionViewModel.loadWhenResume()
				}

				CamSettingsScreenRoute.EditSchedule.route -> {
					camRecViewModel.showWizardIfNeed()
				}
			}
		}
	}
}
