/*
 * Shows the camera sharing user list from CamSharingViewModel's UI state. User actions become view
 * model calls or go to the two navigation callbacks supplied from outside. Refresh maps to
 * loadUserList and the per-user toggle to editUserPrivilege, both remembered against the view
 * model instance. ObserveInitialVisit then gets the current entry, the Settings route and a block
 * that calls load.
 */
package com.zalvono.bee.cam.ui.settings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.zalvono.bee.cam.ui.settings.model.User
import com.zalvono.bee.cam.ui.settings.sharing.CamSharingScreen
import com.zalvono.bee.cam.ui.settings.sharing.CamSharingViewModel
import com.zalvono.bee.cam.ui.sideeffect.ObserveInitialVisit

class CamSharingRouteContent(
    private val camSharingViewModel: CamSharingViewModel,
    private val openUserPermissionLearnMore: () -> Unit,
    private val openUserManagement: () -> Unit,
    private val navBackStackEntry: State<NavBackStackEntry?>
) {
	@Composable
	operator fun invoke(
		animatedContentScope: AnimatedContentScope,
		backStackEntry: NavBackStackEntry
	) {
		val uiState by camSharingViewModel.uiState.collectAsState()

		val onRefreshAction = remember(camSharingViewModel) {
			camSharingViewModel::loadUserList
		}
		val onToggleUserPermissionAction = remember(camSharingViewModel) {
			{ user: User -> camSharingViewModel.editUserPrivilege(user, !user.hasAccess) }
		}
		CamSharingScreen(
			uiState,
			onRefreshAction,
			onToggleUserPermissionAction,
			openUserPermissionLearnMore,
			openUserManagement
		)

		val entry = navBackStackEntry.value

		ObserveInitialVisit(entry, route = CamSettingsScreenRoute.Settings.route) {
			camSharingViewModel.load()
		}

	}

}
