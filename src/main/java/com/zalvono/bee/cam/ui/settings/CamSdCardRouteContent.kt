/*
 * Shows the SD card file list from CamSDCardViewModel's UI state and sends each user action back
 * to that view model. Six view model methods are kept as remembered bound references and passed to
 * CamSDCardScreen by position. After the screen, ObserveInitialVisit gets the current back stack
 * entry, the Settings route and a block that calls init.
 */
package com.zalvono.bee.cam.ui.settings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.zalvono.bee.cam.ui.settings.sdcard.CamSDCardScreen
import com.zalvono.bee.cam.ui.settings.sdcard.CamSDCardViewModel
import com.zalvono.bee.cam.ui.sideeffect.ObserveInitialVisit

class CamSdCardRouteContent(
    private val camSdCardViewModel: CamSDCardViewModel,
    private val navBackStackEntry: State<NavBackStackEntry?>
) {
	@Composable
	operator fun invoke(
		animatedContentScope: AnimatedContentScope,
		backStackEntry: NavBackStackEntry
	) {
		val uiState by camSdCardViewModel.uiState.collectAsState()

		// Keyed on the view model, so each callback keeps the same reference across
		// recompositions. Without remember, a new bound reference object would be created on every
		// pass, and CamSDCardScreen would see changed parameters.
		val loadFileListAction = remember(camSdCardViewModel) {
			camSdCardViewModel::loadFileListNext
		}
		val onToggleFileSelectedAction = remember(camSdCardViewModel) {
			camSdCardViewModel::onToggleFileSelected
		}
		val onDeleteAction = remember(camSdCardViewModel) {
			camSdCardViewModel::delete
		}
		val onDismissDeletionDialogAction = remember(camSdCardViewModel) {
			camSdCardViewModel::onDismissDeletionDialog
		}
		val onEnterFileSelectionModeAction = remember(camSdCardViewModel) {
			camSdCardViewModel::onEnterFileSelectionMode
		}
		val onQuitFileSelectionModeAction = remember(camSdCardViewModel) {
			camSdCardViewModel::onQuitFileSelectionMode
		}
		CamSDCardScreen(
			uiState,
			loadFileListAction,
			onToggleFileSelectedAction,
			onDeleteAction,
			onDismissDeletionDialogAction,
			onEnterFileSelectionModeAction,
			onQuitFileSelectionModeAction
		)

		// Reading the State's value here subscribes this composable to back stack changes.
		val entry = navBackStackEntry.value

		ObserveInitialVisit(entry, route = CamSettingsScreenRoute.Settings.route) {
			camSdCardViewModel.init()
		}

	}

}
