package com.zalvono.bee.cam.ui.auth

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/** The login portal. */
class BCAuthActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_FROM_LAUNCH = "from_launch"

        @JvmStatic
        fun createIntent(context: Context, fromLaunch: Boolean): Intent =
            Intent(context, BCAuthActivity::class.java).putExtra(EXTRA_FROM_LAUNCH, fromLaunch)
    }
}
