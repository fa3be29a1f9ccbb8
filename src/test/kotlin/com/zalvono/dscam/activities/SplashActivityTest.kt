/*
 * Runs SplashActivity under Robolectric and checks where it sends the user. Values stored in the
 * "gdpr_helper" and "bc_login" preferences choose the path. Without an agreement a consent dialog
 * comes first; with an agreement and a login the app goes to MainActivity; a weblogin redirect
 * goes to BCAuthActivity. launch sets the activity up and advances the main looper by one second.
 * awaitStarted polls for the started intent, because the start comes from a background dispatcher.
 * UdcManager's analytics flag is checked against the consent choice.
 */
package com.zalvono.dscam.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.zalvono.bee.cam.ui.auth.BCAuthActivity
import com.zalvono.dscam.utils.UdcManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The default is the launcher intent; setClass points the intent at SplashActivity and keeps
     * the caller's action, data and extras, so a test can check that they are forwarded.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): Activity {
        intent.setClass(context, SplashActivity::class.java)
        val activity = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // Runs main-looper messages posted with up to one second of delay, so delayed splash work
        // has run before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        return activity
    }

    /** The target is started from a background dispatcher, then on the main thread. */
    private fun awaitStarted(activity: Activity): Intent {
        // Up to 100 rounds with a 20 ms sleep, about two seconds; each round runs the main looper,
        // because the start itself happens on the main thread.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no activity started")
    }

    /**
     * Stores agreed as true and agree_udc as given; commit writes synchronously, so the activity
     * reads both values at launch.
     */
    private fun storeAgreement(udc: Boolean) = context.getSharedPreferences("gdpr_helper", Context.MODE_PRIVATE)
        .edit().putBoolean("agreed", true).putBoolean("agree_udc", udc).commit()

    @Test
    fun firstStartShowsConsentThenForwardsLaunchIntentToLogin() {
        val data = Uri.parse("https://example.invalid/share")
        val activity = launch(Intent("com.zalvono.dscam.OPEN").setData(data).putExtra("camId", 7))

        // With no stored agreement the consent dialog is the latest one shown, and nothing is
        // started until it is answered.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
        val udcBox = findCheckBox(dialog.window!!.decorView)
        // Ticking the box before the positive button is what turns analytics collection on, as
        // asserted after the start.
        udcBox.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val started = awaitStarted(activity)
        assertEquals(BCAuthActivity::class.java.name, started.component?.className)
        // Action, data and the camId extra of the launch intent reach BCAuthActivity unchanged.
        assertEquals("com.zalvono.dscam.OPEN", started.action)
        assertEquals(data, started.data)
        assertEquals(7, started.getIntExtra("camId", 0))
        assertTrue(UdcManager.getInstance().isAnalyticsCollectionEnabled)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun agreedAndLoggedInOpensMainPageWithoutDialog() {
        storeAgreement(udc = false)
        // A login_data entry holding an empty JSON object is the logged-in state this test stores.
        context.getSharedPreferences("bc_login", Context.MODE_PRIVATE).edit().putString("login_data", "{}").commit()
        // Collection is switched on first, so the assertion below shows that the stored udc=false
        // is applied at start.
        UdcManager.getInstance().setAnalyticsCollectionEnabled(true)

        val activity = launch()

        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(MainActivity::class.java.name, awaitStarted(activity).component?.className)
        assertFalse(UdcManager.getInstance().isAnalyticsCollectionEnabled)
    }

    @Test
    fun loggedInWithWebLoginRedirectGoesToLogin() {
        storeAgreement(udc = true)
        context.getSharedPreferences("bc_login", Context.MODE_PRIVATE).edit().putString("login_data", "{}").commit()

        // Even with an agreement and a login stored, this weblogin view intent leads to the login
        // screen and not to the main page.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("com.zalvono.dscam://weblogin?code=abc")))

        assertEquals(BCAuthActivity::class.java.name, awaitStarted(activity).component?.className)
    }

    /**
     * Depth-first search in child order; runCatching drops the NoSuchElementException of a subtree
     * without a checkbox and goes on to the next child, so the first checkbox found wins.
     */
    private fun findCheckBox(view: android.view.View): CheckBox {
        if (view is CheckBox) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) {
            runCatching { return findCheckBox(view.getChildAt(i)) }
        }
        throw NoSuchElementException()
    }
}
