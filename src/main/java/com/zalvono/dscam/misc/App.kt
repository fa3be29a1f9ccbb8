/*
 * Keeps the Application instance so other code can reach the application context statically, then
 * on every process start runs three initializers with it.
 */
package com.zalvono.dscam.misc

import android.app.Application
import android.content.Context
import com.zalvono.bee.cam.domain.auth.BCWorkEnvironment
import com.zalvono.sylibx.login.logout.RetryLogoutManager
import com.zalvono.sylibx.beestation.qc.status.QcStatusManager

class App : Application() {

    companion object {
        private lateinit var instance: App

        @JvmStatic
        fun getContext(): Context = instance.applicationContext
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the calls below, since getContext throws UninitializedPropertyAccessException
        // until this assignment has run.
        instance = this
        // logouts of Noise sessions that failed earlier are tried again
        RetryLogoutManager.retryLogout(this)
        QcStatusManager.initialize(this)
        BCWorkEnvironment.initialize(this)
    }
}
