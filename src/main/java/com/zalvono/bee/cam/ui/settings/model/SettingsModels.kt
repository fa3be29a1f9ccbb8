package com.zalvono.bee.cam.ui.settings.model

/** A user of the station and whether they may see the camera. */
data class User(val name: String, val hasAccess: Boolean)

sealed interface RecordingUiAction {
    sealed interface ShowDialog : RecordingUiAction {
        /** "Always": asks before the whole week is set to continuous recording. */
        data object RecordingScheduleSetDialog : ShowDialog

        /** How the schedule editor is used, the first time it opens. */
        data object ScheduleWizardDialog : ShowDialog
    }
}
