/*
 * Holds one process-wide ConnectionRecoverer and forwards recover calls to it; only the first
 * initialize call picks the recoverer, until release clears it.
 */
package com.zalvono.sylibx.syapi.webapi.net

import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment

class ConnectionRecoverManager private constructor(private val recoverer: ConnectionRecoverer) : ConnectionRecoverer {
    override fun recover(workEnvironment: WorkEnvironment, listener: ConnectionRecoverer.Listener) =
            recoverer.recover(workEnvironment, listener)

    companion object {
        @Volatile
        @JvmStatic
        var instance: ConnectionRecoverManager? = null
            private set

        @JvmStatic
        fun initialize(connectionRecoverer: ConnectionRecoverer) = instance ?: synchronized(this) {
            instance ?: ConnectionRecoverManager(connectionRecoverer).also {
                instance = it
            }
        }

        @JvmStatic
        fun release() {
            instance = null
        }
    }
}
