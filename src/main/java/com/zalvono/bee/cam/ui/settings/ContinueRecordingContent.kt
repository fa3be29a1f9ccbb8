/*
 * Shows the continuous recording type choice as the body of a navigation destination. The class is
 * itself a composable function of the animated scope and back stack entry, so an instance can be
 * passed wherever that lambda type is expected. On each composition it reads the view model's UI
 * state, copies the dirty flag into the host's shared Done state, and shows either a loading
 * screen or the radio list. Selections go to the view model, and back taps go to handleBackClick
 * along with the shared Done and dirty-dialog states.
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
import com.zalvono.bee.cam.ui.settings.recording.CamContinueRecordingScreen
import com.zalvono.bee.cam.ui.settings.recording.CamRecViewModel
import com.zalvono.svslib.core.define.CamDefine

/**
 * Navigation destination content for choosing the continuous recording type.
 */
internal class ContinueRecordingContent(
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
        // Collecting the flow as state makes this body recompose whenever the view model emits,
        // which keeps the loading, dirty and list values below current.
        val uiState by camRecViewModel.uiState.collectAsState()
        // The Done action is only enabled while there are unsaved changes
        enableActionDone.value = uiState.isDirty
        if (uiState.isLoading) {
            LoadingScreen()
        } else {
            // Remembering the lambda per view model hands the screen the same callback instance on
            // every recomposition instead of a new one.
            val onCheck = remember(camRecViewModel) {
                { selectedOption: CamDefine.RecordingType -> camRecViewModel.updateContinueRecordingType(selectedOption) }
            }
            val onBack = remember(navBackStackEntry, camRecViewModel, navController, onBackClick) {
                { handleBackClick(camRecViewModel, navController, onBackClick, showActionDone, navBackStackEntry, showDirtyDialog) }
            }
            CamContinueRecordingScreen(
                isProcessing = uiState.isProcessing,
                radioButtonList = uiState.continueRecordingType,
                onCheck = onCheck,
                onBackClick = onBack,
            )
        }
    }
}
