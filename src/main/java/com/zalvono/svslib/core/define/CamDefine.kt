package com.zalvono.svslib.core.define

object CamDefine {
    /** The continuous-recording types; their entries come with the recording settings (issue 7). */
    enum class RecordingType
}
