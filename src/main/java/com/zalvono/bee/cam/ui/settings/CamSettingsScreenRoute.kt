package com.zalvono.bee.cam.ui.settings

/** The screens of the camera settings graph; the editors (hasActionDone) show Done in the top bar. */
enum class CamSettingsScreenRoute(val hasActionDone: Boolean = false) {
    Settings,
    SDCard,
    Sharing,
    RecordingAndDetection,
    EditRecordingQuality,
    EditRecordingRetention(hasActionDone = true),
    EditRecordingRetentionDays(hasActionDone = true),
    EditSchedule(hasActionDone = true),
    EditContinueRecording(hasActionDone = true),
    EditDetectionRecording(hasActionDone = true);

    val route: String get() = name
}
