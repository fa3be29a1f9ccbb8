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
import com.zalvono.bee.cam.ui.settings.recording.CamContinueRecordingScreen
import com.zalvono.bee.cam.ui.settings.recording.CamRecDetectUiState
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
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    private fun uiStateOf(state: State<CamRecDetectUiState>): CamRecDetectUiState {
        return state.value
    }

    /**
     * Destination body for the continuous recording type. It shows a loading screen while loading,
     * otherwise a radio list bound to the view model.
     */
    override fun invoke(
        continueScreenContent: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C*468@22186L16:CamSettingsScreen.kt#9tpjzh")
        if (isTraceInProgress()) {
            traceEventStart(
                -500051729,
                changed,
                -1,
                "com.zalvono.bee.cam.ui.settings.CamSettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CamSettingsScreen.kt:468)"
            )
        }
        // This collects the same CamRecViewModel state as the schedule editor, so the Done flag
        // below follows its dirty bit on every recomposition.
        val uiState = collectAsState(camRecViewModel.uiState, null, composer, 0, 1)
        // The Done action is only enabled while there are unsaved changes
        enableActionDone.value = uiState.value.isDirty
        when {
            uiStateOf(uiState).isLoading -> {
                // Distinct group keys per branch keep the remembered slots of the loading and list
                // layouts apart.
                composer.startReplaceGroup(-545766553)
                sourceInformation(composer, "472@22371L15")
                LoadingScreen(null, composer, 0, 1)
                composer.endReplaceGroup()
            }

            true -> {
                composer.startReplaceGroup(261172197)
                sourceInformation(composer, "477@22682L126,480@22856L89,474@22450L525")
                // Only the processing flag and the type list are passed on, not the whole state.
                val isProcessing = uiStateOf(uiState).isProcessing
                val radioButtonList = uiStateOf(uiState).continueRecordingType
                composer.startReplaceGroup(-545756490)
                sourceInformation(composer, "CC(remember):CamSettingsScreen.kt#9igjgp")
                // Keyed on the view model instance only, so selecting a type reuses one lambda
                // across recompositions.
                val checkDirty = composer.changedInstance(camRecViewModel)
                val checkViewModel = camRecViewModel
                var rememberedCheck = composer.rememberedValue()
                if (checkDirty || rememberedCheck === Composer.Companion.Empty) {
                    val value = { selectedOption: CamDefine.RecordingType ->
                        checkViewModel.updateContinueRecordingType(
                            selectedOption
                        )
                    }
                    composer.updateRememberedValue(value)
                    rememberedCheck = value
                }
                val onCheck = rememberedCheck as Function1<CamDefine.RecordingType, Unit>
                composer.endReplaceGroup()
                composer.startReplaceGroup(-545750959)
                sourceInformation(composer, "CC(remember):CamSettingsScreen.kt#9igjgp")
                // Plain or keeps every changed() call running, so each key's stored comparison
                // stays in step with its slot.
                val backDirty = ((composer.changed(navBackStackEntry) or
                        composer.changedInstance(camRecViewModel)) or
                        composer.changedInstance(navController)) or
                        composer.changed(onBackClick)
                val backViewModel = camRecViewModel
                val backNavController = navController
                val backOnBackClick = onBackClick
                // The State holders are captured rather than keyed, so their values are read when
                // back is tapped.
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
                // This shadows the constructor's onBackClick with the handleBackClick wrapper.
                val onBackClick = rememberedBack as Function0<Unit>
                composer.endReplaceGroup()
                CamContinueRecordingScreen(
                    null,
                    isProcessing,
                    radioButtonList,
                    onCheck,
                    onBackClick,
                    composer,
                    0,
                    1
                )
                composer.endReplaceGroup()
            }

            else -> {
                composer.startReplaceGroup(-545767745)
                composer.endReplaceGroup()
                // Unreachable, because the true branch covers every case where loading is false.
                throw NoWhenBranchMatchedException()
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
