/*
 * Shows the recording retention settings as a navigation destination driven by
 * CamRecViewModel.uiState. As with the retention-days entry, it mirrors isDirty into
 * enableActionDone on each composition and shows LoadingScreen until loading ends. The
 * keep-by-time switch follows isRetentionEnable and calls updateRecordingKeepByTime, tapping the
 * days row navigates to the EditRecordingRetentionDays route, and back presses go through
 * handleBackClick with the shared state.
 */
package com.zalvono.bee.cam.ui.settings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.dropUnlessResumed
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zalvono.bee.cam.ui.settings.component.LoadingScreen
import com.zalvono.bee.cam.ui.settings.recording.CamRecRetentionScreen
import com.zalvono.bee.cam.ui.settings.recording.CamRecViewModel

class CamRecRetentionEntry(
    private val camRecViewModel: CamRecViewModel,
    private val navController: NavHostController,
    private val navBackStackEntry: State<NavBackStackEntry?>,
    private val onBackClick: () -> Unit,
    private val enableActionDone: MutableState<Boolean>,
    private val showActionDone: State<Boolean>,
    private val showDirtyDialog: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val state by camRecViewModel.uiState.collectAsState()
        // Set before the loading check, so the action-done enablement tracks isDirty even while
        // LoadingScreen is shown.
        enableActionDone.value = state.isDirty
        if (state.isLoading) {
            LoadingScreen()
        } else {
            // retentionDays is passed through unchanged here; the 30-day fallback is applied only
            // by the retention-days editor entry.
            CamRecRetentionScreen(
                isProcessing = state.isProcessing,
                keepByTime = state.isRetentionEnable,
                retentionDays = state.retentionDays,
                onKeepByTimeChange = { camRecViewModel.updateRecordingKeepByTime(it) },
                onRetentionDaysClick = dropUnlessResumed {
                    // dropUnlessResumed ignores the tap unless this entry's lifecycle is resumed,
                    // so repeated taps or taps during a transition do not push the days route
                    // twice.
                    navController.navigate(CamSettingsScreenRoute.EditRecordingRetentionDays.route)
                },
                onBack = {
                    handleBackClick(
                        camRecViewModel = camRecViewModel,
                        navController = navController,
                        onBackClick = onBackClick,
                        showActionDoneState = showActionDone,
                        navBackStackEntry = navBackStackEntry,
                        showDirtyDialog = showDirtyDialog,
                    )
                }
            )
        }
    }
}
