package com.zalvono.svslib.core.define

object CamDefine {
    /** The quality a camera records in, continuously or on detection. */
    enum class RecordingType { HIGH, STANDARD, LOW }
}
