package com.zalvono.bee.cam.ui.settings.model

/** A user of the station and whether they may see the camera. */
data class User(val name: String, val hasAccess: Boolean)

sealed interface RecordingUiAction {
    sealed interface ShowDialog : RecordingUiAction {
        data object RecordingScheduleSetDialog : ShowDialog
    }
}
