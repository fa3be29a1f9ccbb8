/*
 * Shows the system splash screen, waits a fixed delay, runs the GDPR agreement check, and then
 * forwards the launch intent to either the main page or the auth screen. On Android 12 and later,
 * a pre-draw listener holds back the first frame until isReady becomes true. That happens when the
 * agreement dialog must be shown or when navigation begins. The delayed check runs in a job
 * started on resume and cancelled on pause. The agreement result arrives through onGDPRAgreed,
 * which records the analytics choice and navigates.
 */
package com.zalvono.dscam.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.bee.cam.ui.auth.BCAuthActivity
import com.zalvono.dscam.misc.App
import com.zalvono.dscam.utils.UdcManager
import com.zalvono.svslib.core.define.TagName
import com.zalvono.sylibx.beestation.auth.BSAuthManager
import com.zalvono.sylibx.gdprhelper.AgreementInfo
import com.zalvono.sylibx.gdprhelper.GDPRHelper
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : AppCompatActivity(), GDPRHelper.Callbacks, TagName {

    companion object {
        /**
         * Delay before the agreement check on each resume: 1000 ms, or one second.
         */
        private const val SPLASH_DISPLAY_LENGTH_IN_MS = 1000L
    }

    private val isReady = AtomicBoolean(false)
    private var navigateJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen must run before super.onCreate for the splash screen to take effect.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addOnReadyListener()
        }
    }

    override fun onResume() {
        super.onResume()
        // A job still running from an earlier resume is kept instead of starting a second check.
        if (navigateJob?.isActive == true) return

        navigateJob = lifecycleScope.launch {
            delay(SPLASH_DISPLAY_LENGTH_IN_MS)
            val agreementInfo = GDPRHelper.getAgreementInfo(this@SplashActivity)
            if (!agreementInfo.isAgreed) {
                // Releases the held frame so the agreement dialog can be drawn; if the user
                // already agreed, the frame stays held until navigate runs.
                isReady.set(true)
            }
            GDPRHelper.checkAgreement(this@SplashActivity, supportFragmentManager, null, true)
        }
    }

    override fun onPause() {
        super.onPause()
        // A resume after a short interruption waits the full delay again, because the pending
        // check is dropped here.
        navigateJob?.cancel()
    }

    override fun onGDPRAgreed(fromDialog: Boolean, info: AgreementInfo, bundle: Bundle?) {
        UdcManager.getInstance().setAnalyticsCollectionEnabled(info.isAgreeUdc)
        // From the dialog, the whole task is finished before the next screen starts; otherwise the
        // next screen starts first and only this activity is finished.
        if (fromDialog) {
            finishAffinity()
            navigate()
        } else {
            navigate()
            finish()
        }
    }

    private fun addOnReadyListener() {
        val content: View = findViewById(android.R.id.content)
        // Returning false from the pre-draw listener cancels the draw, so content stays behind the
        // splash until isReady is true.
        content.viewTreeObserver.addOnPreDrawListener {
            // Check whether the initial data is ready.
            isReady.get()
        }
    }

    private fun navigate() {
        isReady.set(true)
        lifecycleScope.launch(Dispatchers.Default) {
            val targetIntent = if (shouldEnterMainPage(intent)) {
                Intent(App.getContext(), MainActivity::class.java)
            } else {
                BCAuthActivity.createIntent(App.getContext(), true)
            }.apply {
                // The target inherits this activity's action, data and extras, so the launch
                // details reach the next screen.
                action = intent.action
                data = intent.data
                putExtras(intent)
            }

            withContext(Dispatchers.Main) {
                this@SplashActivity.startActivity(targetIntent)
            }
        }
    }

    private fun shouldEnterMainPage(intent: Intent): Boolean {
        val isLogin = BCLoginManager.isLogin(this)
        val needRedirect = BSAuthManager.isNeedRedirect(intent)
        // For example, a logged-in user whose intent needs a redirect still goes to the auth
        // screen.
        return isLogin && !needRedirect
    }
}
