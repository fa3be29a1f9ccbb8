package com.zalvono.bee.cam.ui.settings

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalvono.bee.cam.ui.settings.component.LoadingScreen
import com.zalvono.bee.cam.ui.settings.model.RecordingUiAction
import com.zalvono.bee.cam.ui.settings.recording.CamRecDetectEditScreen
import com.zalvono.bee.cam.ui.settings.recording.CamRecDetectUiState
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
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    private fun uiStateOf(state: State<CamRecDetectUiState>): CamRecDetectUiState {
        return state.value
    }

    /**
     * Destination body. It shows a loading screen while the view model reports loading. Otherwise
     * it shows the schedule editor wired to the view model.
     */
    override fun invoke(
        recDetectScreenContent: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C*445@21112L16:CamSettingsScreen.kt#9tpjzh")
        if (isTraceInProgress()) {
            traceEventStart(
                476704686,
                changed,
                -1,
                "com.zalvono.bee.cam.ui.settings.CamSettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CamSettingsScreen.kt:445)"
            )
        }
        // Reading the collected state here makes this body recompose on every uiState emission.
        // That also refreshes the Done flag below.
        val uiState = collectAsState(camRecViewModel.uiState, null, composer, 0, 1)
        // The Done action is only enabled while there are unsaved changes
        enableActionDone.value = uiState.value.isDirty
        when {
            uiStateOf(uiState).isLoading -> {
                // Each branch has its own group with a distinct key. Leaving the editor branch for
                // loading drops the editor's remembered callbacks, and they are rebuilt when it
                // comes back.
                composer.startReplaceGroup(-545800921)
                sourceInformation(composer, "449@21297L15")
                LoadingScreen(null, composer, 0, 1)
                composer.endReplaceGroup()
            }

            true -> {
                composer.startReplaceGroup(260109176)
                sourceInformation(composer, "453@21502L106,456@21656L155,459@21859L89,451@21376L602")
                val state = uiStateOf(uiState)
                composer.startReplaceGroup(-545794270)
                sourceInformation(composer, "CC(remember):CamSettingsScreen.kt#9igjgp")
                // The schedule callback is rebuilt only when the view model instance changes, so
                // the editor gets the same lambda across recompositions.
                val scheduleDirty = composer.changedInstance(camRecViewModel)
                val scheduleViewModel = camRecViewModel
                var rememberedSchedule = composer.rememberedValue()
                if (scheduleDirty || rememberedSchedule === Composer.Companion.Empty) {
                    val value = { schedule: Map<IntRange, Pair<Int, Int>> ->
                        scheduleViewModel.updateSchedule(
                            schedule
                        )
                    }
                    composer.updateRememberedValue(value)
                    rememberedSchedule = value
                }
                // The slot in this group only ever holds the lambda stored above, so the cast
                // holds.
                val onScheduleChange = rememberedSchedule as Function1<Map<IntRange, Pair<Int, Int>>, Unit>
                composer.endReplaceGroup()
                composer.startReplaceGroup(-545789293)
                sourceInformation(composer, "CC(remember):CamSettingsScreen.kt#9igjgp")
                val dialogDirty = composer.changedInstance(camRecViewModel)
                val dialogViewModel = camRecViewModel
                var rememberedDialog = composer.rememberedValue()
                if (dialogDirty || rememberedDialog === Composer.Companion.Empty) {
                    // Choosing the always option opens the schedule-set dialog instead of changing
                    // the schedule directly.
                    val value = { dialogViewModel.showDialog(RecordingUiAction.ShowDialog.RecordingScheduleSetDialog) }
                    composer.updateRememberedValue(value)
                    rememberedDialog = value
                }
                val onAlwaysSelect = rememberedDialog as Function0<Unit>
                composer.endReplaceGroup()
                composer.startReplaceGroup(-545782863)
                sourceInformation(composer, "CC(remember):CamSettingsScreen.kt#9igjgp")
                // This uses non-short-circuit or because every changed() call must run on each
                // composition. Each call compares and updates its own stored value, and skipping
                // one would shift the comparisons after it.
                val backDirty = ((composer.changed(navBackStackEntry) or
                        composer.changedInstance(camRecViewModel)) or
                        composer.changedInstance(navController)) or
                        composer.changed(onBackClick)
                val backViewModel = camRecViewModel
                val backNavController = navController
                val backOnBackClick = onBackClick
                // showActionDone and showDirtyDialog are not keys. Because they are State holders,
                // their current values are read when the handler runs.
                val backShowActionDone = showActionDone
                val backNavBackStackEntry = navBackStackEntry
                val backShowDirtyDialog = showDirtyDialog
                var rememberedBack = composer.rememberedValue()
                if (backDirty || rememberedBack === Composer.Companion.Empty) {
                    val value = {
                        handleBackClick(
                            backViewModel,
                            backNavController,
                            backOnBackClick,
                            backShowActionDone,
                            backNavBackStackEntry,
                            backShowDirtyDialog
                        )
                    }
                    composer.updateRememberedValue(value)
                    rememberedBack = value
                }
                // This shadows the constructor's onBackClick. The editor receives the wrapped
                // handler, which routes the tap through handleBackClick with the Done and
                // dirty-dialog state.
                val onBackClick = rememberedBack as Function0<Unit>
                composer.endReplaceGroup()
                CamRecDetectEditScreen(
                    null,
                    state,
                    onScheduleChange,
                    onAlwaysSelect,
                    onBackClick,
                    composer,
                    0,
                    1
                )
                composer.endReplaceGroup()
            }

            else -> {
                composer.startReplaceGroup(-545802036)
                composer.endReplaceGroup()
                // Unreachable, because the true branch matches whenever loading is false.
                throw NoWhenBranchMatchedException()
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
