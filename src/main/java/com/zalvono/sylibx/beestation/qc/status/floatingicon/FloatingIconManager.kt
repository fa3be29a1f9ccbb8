/*
 * Keeps one process-wide holder for a 48dp FloatingIcon built from the Application, so any
 * component can show, relabel or dismiss the same icon. initialize must run first, because
 * getInstance throws IllegalStateException until it has.
 */
package com.zalvono.sylibx.beestation.qc.status.floatingicon

import android.annotation.SuppressLint
import android.app.Application

@SuppressLint("StaticFieldLeak")
class FloatingIconManager private constructor(
    application: Application,
) {
    private val floatingIcon = FloatingIcon(application, sizeDp = 48)

    companion object {
        @Volatile
        private var instance: FloatingIconManager? = null

        @JvmStatic
        fun initialize(application: Application) {
            // Double-checked locking: the @Volatile read skips the lock once the instance is set,
            // and the second check inside the lock stops two racing callers from each building
            // one; later calls are ignored.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = FloatingIconManager(application)
                    }
                }
            }
        }

        @JvmStatic
        fun getInstance(): FloatingIconManager {
            return instance ?: throw IllegalStateException(
                "QcStatusManager not initialized",
            )
        }
    }

    fun showFloatingIcon(resId: Int) {
        floatingIcon.setImage(resId)
        floatingIcon.show()
    }

    fun showFloatingText(text: String) {
        floatingIcon.setText(text)
    }

    fun dismissFloatingIcon() {
        floatingIcon.hide()
    }
}
