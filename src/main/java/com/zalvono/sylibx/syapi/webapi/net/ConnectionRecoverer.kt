/*
 * Contract for restoring a connection within a WorkEnvironment and reporting the outcome to a
 * Listener as success or failure.
 */
package com.zalvono.sylibx.syapi.webapi.net

import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment

interface ConnectionRecoverer {
    fun recover(workEnvironment: WorkEnvironment, listener: Listener)

    interface Listener {
        fun onSuccess()
        fun onFailed(e: Exception)
    }
}
