package com.zalvono.sylibx.switchaccount.core.manager.other.interfaces

/** Lets a flow that was paused for other work go on, or stops it. */
interface FlowController {
    fun proceed()

    fun cancel()
}
