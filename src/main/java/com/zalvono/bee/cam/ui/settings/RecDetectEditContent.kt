/*
 * Shows the recording detection schedule editor as the body of a navigation destination, written
 * as a composable function of the animated scope and back stack entry. On each composition it
 * reads the view model's UI state and copies the dirty flag into the host's Done state. It shows a
 * loading screen until loading ends. After that the editor gets the whole UI state. Schedule edits
 * go to the view model as a map from integer ranges to integer pairs, and choosing the always
 * option asks the view model to show the schedule-set dialog instead of changing the schedule
 * here.
 */
package com.zalvono.bee.cam.ui.settings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalvono.bee.cam.ui.settings.component.LoadingScreen
import com.zalvono.bee.cam.ui.settings.model.RecordingUiAction
import com.zalvono.bee.cam.ui.settings.recording.CamRecDetectEditScreen
import com.zalvono.bee.cam.ui.settings.recording.CamRecViewModel

/**
 * Navigation destination content for editing the recording detection schedule.
 */
internal class RecDetectEditContent(
    private val camRecViewModel: CamRecViewModel,
    private val navBackStackEntry: State<NavBackStackEntry?>,
    private val navController: NavHostController,
    private val onBackClick: () -> Unit,
    private val enableActionDone: MutableState<Boolean>,
    private val showActionDone: State<Boolean>,
    private val showDirtyDialog: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Collecting the flow as state makes this body recompose on every new UI state the view
        // model emits.
        val uiState by camRecViewModel.uiState.collectAsState()
        // The Done action is only enabled while there are unsaved changes
        enableActionDone.value = uiState.isDirty
        if (uiState.isLoading) {
            LoadingScreen()
        } else {
            // This is keyed only on the view model, so the editor keeps one stable callback across
            // recompositions, and each edited map goes to updateSchedule as it is.
            val onScheduleChange = remember(camRecViewModel) {
                { schedule: Map<IntRange, Pair<Int, Int>> -> camRecViewModel.updateSchedule(schedule) }
            }
            // Selecting always does not touch the schedule in this code. It only raises the
            // RecordingScheduleSetDialog action through the view model.
            val onAlwaysSelect = remember(camRecViewModel) {
                { camRecViewModel.showDialog(RecordingUiAction.ShowDialog.RecordingScheduleSetDialog) }
            }
            // The editor receives the wrapped handler, which routes the tap through
            // handleBackClick with the Done and dirty-dialog state.
            val onBack = remember(navBackStackEntry, camRecViewModel, navController, onBackClick) {
                { handleBackClick(camRecViewModel, navController, onBackClick, showActionDone, navBackStackEntry, showDirtyDialog) }
            }
            // The editor gets the full uiState object rather than chosen fields, so it reads
            // whatever fields it needs directly.
            CamRecDetectEditScreen(
                state = uiState,
                onScheduleChange = onScheduleChange,
                onAlwaysSelect = onAlwaysSelect,
                onBackClick = onBack,
            )
        }
    }
}
