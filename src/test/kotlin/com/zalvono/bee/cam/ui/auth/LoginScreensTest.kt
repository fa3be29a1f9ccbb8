package com.zalvono.bee.cam.ui.auth

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.device.AndroidKeyStoreStandIn
import com.zalvono.dscam.R
import com.zalvono.dscam.activities.MainActivity
import com.zalvono.dscam.activities.SplashActivity
import com.zalvono.nas.NasServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The login screens from the app's start, on the NAS stand-in, as a user goes through them. */
@RunWith(RobolectricTestRunner::class)
class LoginScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val nas = NasServer().start()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        newProcess()
        app.getSharedPreferences("gdpr_helper", Context.MODE_PRIVATE).edit().putBoolean("agreed", true).commit()
    }

    @After
    fun tearDown() = nas.stop()

    @Test
    fun loginWithAddressAccountAndPasswordThenRestartOpensMainPage() {
        val portal = startApp<BCAuthActivity>()
        val form = openLoginForm(portal)
        click(form, R.id.next)
        assertEquals(app.getString(R.string.login_error_empty_address), form.findViewById<TextInputLayout>(R.id.address_layout).error)
        type(form, R.id.address, nas.address)
        click(form, R.id.next)
        await { form.findViewById<View>(R.id.account) }
        click(form, R.id.login_button)
        assertEquals(app.getString(R.string.login_error_empty_account), form.findViewById<TextInputLayout>(R.id.account_layout).error)

        type(form, R.id.account, "admin")
        type(form, R.id.password, "wrong")
        click(form, R.id.login_button)
        val dialog = await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        assertEquals(app.getString(R.string.error_invalid_account_password), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        type(form, R.id.password, "admin123")
        click(form, R.id.login_button)
        finishLogin(portal, form)
        val saved = BCLoginManager.getLoginData(app)!!
        assertEquals("admin", saved.account)
        // the session cookies are in the account's own store, which the app's connection reads
        assertTrue(BCLoginManager.getConnectionManager(app)!!.clearableCookieJar.loadForRequest(saved.baseUrl!!).any { it.name == "id" })

        newProcess()
        startApp<MainActivity>()
    }

    @Test
    fun loginWithTwoStepCode() {
        val portal = startApp<BCAuthActivity>()
        val form = openLoginForm(portal)
        type(form, R.id.address, nas.address)
        click(form, R.id.next)
        await { form.findViewById<View>(R.id.account) }
        type(form, R.id.account, "twostep")
        type(form, R.id.password, "twostep123")
        click(form, R.id.login_button)
        val otp = await { (form.supportFragmentManager.findFragmentByTag("otp_input_dialog") as? DialogFragment)?.dialog as? AlertDialog }
        find(otp.window!!.decorView, EditText::class.java)!!.setText(nas.auth.otpCode("12345678901234567890"))
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        finishLogin(portal, form)
        assertEquals("twostep", BCLoginManager.getLoginData(app)!!.account)
    }

    // region the user's steps

    /** Launches the app as the launcher does; returns the screen it goes to after the splash. */
    private inline fun <reified T : Activity> startApp(): T {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)
        Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        return next<T>().second
    }

    /** The activity the app started last, shown; with the intent it was started with. */
    private inline fun <reified T : Activity> next(): Pair<Intent, T> {
        val intent = await { shadowOf(app).nextStartedActivity }
        assertEquals(T::class.java.name, intent.component!!.className)
        return intent to Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    private lateinit var formIntent: Intent

    private fun openLoginForm(portal: BCAuthActivity): BCLoginActivity {
        click(portal, R.id.login_button)
        return next<BCLoginActivity>().also { formIntent = it.first }.second
    }

    /** The form hands its login back to the portal, which opens the main page. */
    private fun finishLogin(portal: BCAuthActivity, form: BCLoginActivity) {
        await { form.isFinishing.takeIf { it } }
        shadowOf(portal).receiveResult(formIntent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        next<MainActivity>()
        assertTrue(BCLoginManager.isLogin(app))
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun click(activity: Activity, id: Int) = assertTrue(activity.findViewById<View>(id).performClick())

    private fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    /** Runs the app's main thread until the condition gives a value (the stand-in answers on its own threads). */
    private fun <T : Any> await(condition: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Empties the app's singletons, as a new process has them. */
    private fun newProcess() = listOf(
        "androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory" to "_instance",
        "com.zalvono.bee.cam.domain.auth.BCLoginManager" to "connection",
        "com.zalvono.sylibx.switchaccount.core.manager.CookieManager" to "instance",
        "com.zalvono.sylibx.switchaccount.core.history.manager.ShareHistoryManager" to "sInstance",
        "com.zalvono.sylibx.switchaccount.core.history.DistributeSyncStorage" to "instance",
    ).forEach { (cls, field) -> Class.forName(cls).getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
}
