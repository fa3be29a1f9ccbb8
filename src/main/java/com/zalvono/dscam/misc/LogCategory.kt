package com.zalvono.dscam.misc

/** The categories of the app's log lines (SLog). */
enum class LogCategory {
    Activity,
    Camera,
}
