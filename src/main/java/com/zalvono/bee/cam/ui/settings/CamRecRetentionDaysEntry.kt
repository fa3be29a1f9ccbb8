/*
 * Shows the recording retention-days editor as a navigation destination driven by
 * CamRecViewModel.uiState. On each composition it copies the view model's dirty flag into
 * enableActionDone and shows LoadingScreen while loading. Otherwise it hands the current day count
 * to the screen, sends edits to updateRetentionDays, and routes back presses through
 * handleBackClick along with the shared dialog and action-done state.
 */
package com.zalvono.bee.cam.ui.settings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zalvono.bee.cam.ui.settings.component.LoadingScreen
import com.zalvono.bee.cam.ui.settings.recording.CamRecRetentionDaysScreen
import com.zalvono.bee.cam.ui.settings.recording.CamRecViewModel

/**
 * The MutableState parameters are owned by the caller and shared beyond this entry; this class
 * writes enableActionDone and passes showDirtyDialog on to handleBackClick.
 */
class CamRecRetentionDaysEntry(
    private val camRecViewModel: CamRecViewModel,
    private val navBackStackEntry: State<NavBackStackEntry?>,
    private val navController: NavHostController,
    private val onBackClick: () -> Unit,
    private val enableActionDone: MutableState<Boolean>,
    private val showActionDone: State<Boolean>,
    private val showDirtyDialog: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // collectAsState recomposes this entry on every new uiState value.
        val state by camRecViewModel.uiState.collectAsState()
        // Written during composition and before the loading check, so the flag follows isDirty on
        // every recomposition, even while LoadingScreen is shown.
        enableActionDone.value = state.isDirty
        if (state.isLoading) {
            LoadingScreen()
        } else {
            CamRecRetentionDaysScreen(
                isProcessing = state.isProcessing,
                // Fall back to 30 days when no retention period is set
                retentionDays = state.retentionDays ?: 30,
                onRetentionDaysChange = {
                    camRecViewModel.updateRetentionDays(it)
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
