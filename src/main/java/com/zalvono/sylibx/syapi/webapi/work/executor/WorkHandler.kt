package com.zalvono.sylibx.syapi.webapi.work.executor

/** The handle of a running work task: whether it finished or was aborted, and aborting it. */
interface WorkHandler {
    fun isComplete(): Boolean

    fun isAborted(): Boolean

    fun abort()
}
