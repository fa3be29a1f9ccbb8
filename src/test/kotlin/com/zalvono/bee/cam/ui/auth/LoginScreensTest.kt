/*
 * Drives the app's login screens end to end under Robolectric, against a NasServer that each test
 * instance starts for itself. Every test launches the app through SplashActivity and follows the
 * activity the app starts next. It then fills fields, clicks buttons and answers dialogs, and
 * finally checks what BCLoginManager saved and which sessions the server holds. The framework
 * never starts activities here: next and nextController pop the last started intent from the
 * application shadow and build that activity by hand, so each step must consume exactly the intent
 * it expects. A form's result reaches the portal only when finishLogin or receiveResult delivers
 * it. await idles the main looper in a loop, because the server answers on its own threads.
 */
package com.zalvono.bee.cam.ui.auth

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.bee.cam.domain.camera.CameraStatusRepository
import com.zalvono.device.AndroidKeyStoreStandIn
import com.zalvono.dscam.R
import com.zalvono.dscam.activities.MainActivity
import com.zalvono.dscam.activities.SplashActivity
import com.zalvono.nas.NasAccount
import com.zalvono.nas.NasServer
import com.zalvono.nas.station
import com.zalvono.nas.syapi
import com.zalvono.sylibx.beestation.push.presentation.ui.NotificationSettingsActivity
import com.zalvono.sylibx.login.WebLoginBrowser
import com.zalvono.sylibx.switchaccount.core.newProcess
import java.time.Duration
import kotlinx.coroutines.runBlocking
import net.openid.appauth.AuthorizationManagementActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The login screens from the app's start, on the NAS stand-in, as a user goes through them. */
@RunWith(RobolectricTestRunner::class)
class LoginScreensTest {
    /**
     * createEmptyComposeRule launches nothing itself; it finds the Compose content of activities
     * that Robolectric builds, which readNotificationSettings relies on.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * The Application that every intent, shadow and preference in this class goes through.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new instance of the class for each test, so each test gets a fresh, already
     * started server; tearDown stops it.
     */
    private val nas = NasServer().start()

    @Before
    fun setUp() {
        // The key store is installed before anything touches the encrypted login data that the
        // later assertions read.
        AndroidKeyStoreStandIn.install()
        // This is the same call the tests use to model the app being restarted, so each test
        // begins as a fresh process.
        newProcess()
        // commit writes synchronously, so the flag is already stored when the splash is built a
        // moment later.
        app.getSharedPreferences("gdpr_helper", Context.MODE_PRIVATE).edit().putBoolean("agreed", true).commit()
        // a station without web login: the form asks for account and password; the web login tests turn it on
        nas.auth.webLogin = false
    }

    /**
     * Only the shared server is stopped here; a test that starts an extra server stops that one
     * itself in a finally block.
     */
    @After
    fun tearDown() = nas.stop()

    @Test
    fun loginWithAddressAccountAndPasswordThenRestartOpensMainPage() {
        val portal = startApp<BCAuthActivity>()
        val form = openLoginForm(portal)
        // Next with an empty address must set the address error and stay on the form.
        click(form, R.id.next)
        assertEquals(app.getString(R.string.login_error_empty_address), form.findViewById<TextInputLayout>(R.id.address_layout).error)
        type(form, R.id.address, nas.address)
        click(form, R.id.next)
        // The account field appears only after the server has answered the address step, so the
        // test waits for it.
        await { form.findViewById<View>(R.id.account) }
        click(form, R.id.login_button)
        assertEquals(app.getString(R.string.login_error_empty_account), form.findViewById<TextInputLayout>(R.id.account_layout).error)

        type(form, R.id.account, "admin")
        type(form, R.id.password, "wrong")
        click(form, R.id.login_button)
        // Only a showing AlertDialog counts, because getLatestDialog can still return one that was
        // dismissed earlier.
        val dialog = await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        assertEquals(app.getString(R.string.error_invalid_account_password), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The error dialog is dismissed before the second attempt, so that the next dialog check
        // cannot match it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        type(form, R.id.password, "admin123")
        click(form, R.id.login_button)
        finishLogin(portal, form)
        // The saved login must be readable through BCLoginManager, while the next assertion proves
        // that the raw preferences never hold the password in plain text.
        val saved = BCLoginManager.getLoginData(app)!!
        assertEquals("admin", saved.account)
        // the session cookies are in the account's own store, which the app's connection reads
        assertTrue(BCLoginManager.getConnectionManager(app)!!.clearableCookieJar.loadForRequest(saved.baseUrl!!).any { it.name == "id" })
        // the saved login is kept encrypted
        assertFalse(app.getSharedPreferences("bc_login", Context.MODE_PRIVATE).all.values.any { "admin123" in it.toString() })

        // After a simulated restart, the saved login takes the splash straight to MainActivity;
        // nextController fails if any other screen is started.
        newProcess()
        startApp<MainActivity>()
    }

    @Test
    fun loginWithTwoStepCode() {
        val portal = startApp<BCAuthActivity>()
        val form = openLoginForm(portal)
        logInWith(form, nas.address, "twostep", "twostep123")
        // The account "twostep" gets a code dialog between the password and the main page.
        otpDialog(form)
        finishLogin(portal, form)
        assertEquals("twostep", BCLoginManager.getLoginData(app)!!.account)
    }

    @Test
    fun logoutThenThePortalRecoversTheRecommendedAccountInOneTap() {
        // The type argument of startApp is inferred as BCAuthActivity from logIn's parameter.
        val main = logIn(startApp(), nas.address, "admin", "admin123")
        click(main, R.id.logout)
        assertTrue(main.isFinishing)
        // the screen turns: the portal is made anew, its view model kept
        val turning = nextController<BCAuthActivity>().second
        // The first instance is kept so that the end of the test can check that no dialog was
        // shown on the destroyed copy.
        val before = turning.get()
        val portal = turning.recreate().get()
        // Logout reaches the server asynchronously; takeIf turns false into null, so await keeps
        // polling until the session list is empty.
        await { nas.auth.sessions.isEmpty().takeIf { it } }
        assertFalse(BCLoginManager.isLogin(app))
        assertEquals("admin", portal.findViewById<TextView>(R.id.account).text.toString())
        assertEquals(nas.address, portal.findViewById<TextView>(R.id.address).text.toString())
        // all connections: a saved account, without a session
        click(portal, R.id.login_other)
        val connections = next<BCAllConnectionActivity>().second
        // The history list fills in after loading, so the test waits for its single entry.
        await { connections.findViewById<RecyclerView>(R.id.history_connections_recycler_view).adapter!!.itemCount.takeIf { it == 1 } }
        assertEquals(0, connections.findViewById<RecyclerView>(R.id.current_connections_recycler_view).adapter!!.itemCount)

        // login_fields logs the remembered account back in without the form, which leaves exactly
        // one server session.
        click(portal, R.id.login_fields)
        next<MainActivity>()
        assertEquals("admin", BCLoginManager.getLoginData(app)!!.account)
        assertEquals(1, nas.auth.sessions.size)
        assertNoDialogOn(before)
    }

    @Test
    fun afterLogoutAndAPasswordChangeTheRequestWorksUseTheNewLogin() {
        // The key joins the account and the app's package, and mobile_enable is true, so the
        // notification toggle that readNotificationSettings waits for shows as on.
        nas.syapi.settings["admin|${app.packageName}"] = mapOf("mobile_enable" to true)
        var main = logIn(startApp(), nas.address, "admin", "admin123")
        readNotificationSettings(main)
        click(main, R.id.logout)
        // The password is changed on the server only after logout, so the second login must use
        // the new one.
        nas.auth.accounts["admin"] = NasAccount("admin", "changed123")
        main = logIn(next<BCAuthActivity>().second, nas.address, "admin", "changed123")
        readNotificationSettings(main)
    }

    @Test
    fun allConnectionsFromTheMainPageSwitchesRemovesTheCurrentAndAdds() {
        // setUp turned web login off only on the shared server, so this second server turns it off
        // itself.
        val other = NasServer().start().apply { auth.webLogin = false }
        try {
            // other/admin is saved without a session (logged out); nas/admin is in use
            val first = logIn(startApp(), other.address, "admin", "admin123")
            click(first, R.id.logout)
            var main = logIn(next<BCAuthActivity>().second, nas.address, "admin", "admin123")

            click(main, R.id.all_connections)
            // the screen turns: the list is made anew, its view model kept
            val turning = nextController<BCAllConnectionActivity>().second
            val before = turning.get()
            var connections = turning.recreate().get()
            // A row is null until the RecyclerView has laid it out, so the test waits for it.
            val current = await { row(connections, R.id.current_connections_recycler_view, 0) }
            assertEquals(nas.address, current.findViewById<TextView>(R.id.ip_address).text.toString())
            assertEquals(View.VISIBLE, current.findViewById<View>(R.id.isCurrent).visibility)
            // The hostname shows only once the station status has loaded; the two GONE checks
            // below confirm that loading has finished and the station is online.
            await { current.findViewById<TextView>(R.id.hostname).takeIf { it.isShown && it.text == "BeeStation" } }
            assertEquals(View.GONE, current.findViewById<View>(R.id.offline).visibility)
            assertEquals(View.GONE, current.findViewById<View>(R.id.status_loading).visibility)

            // switch to the saved account
            val saved = row(connections, R.id.history_connections_recycler_view, 0)!!
            assertEquals(other.address, saved.findViewById<TextView>(R.id.ip_address).text.toString())
            click(saved, R.id.clickable_area)
            main = next<MainActivity>().second
            // Switching to the history row makes the other server's address the saved login.
            assertEquals(other.address, BCLoginManager.getLoginData(app)!!.userInputAddress)
            assertNoDialogOn(before)

            // remove the account in use (nas/admin keeps its session, listed second): it is logged out
            click(main, R.id.all_connections)
            connections = next<BCAllConnectionActivity>().second
            val inUse = await { row(connections, R.id.current_connections_recycler_view, 0) }
            assertEquals(other.address, inUse.findViewById<TextView>(R.id.ip_address).text.toString())
            assertEquals(nas.address, await { row(connections, R.id.current_connections_recycler_view, 1) }.findViewById<TextView>(R.id.ip_address).text.toString())
            click(inUse, R.id.more)
            // The row's menu is a PopupMenu, so its click is sent through the shadow's listener
            // instead of a real tap; the confirm dialog follows.
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.remove))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Removing the account in use logs it out: only that server loses its session, and the
            // app returns to the portal.
            val portal = next<BCAuthActivity>().second
            assertTrue(other.auth.sessions.isEmpty())
            assertEquals(1, nas.auth.sessions.size)
            assertFalse(BCLoginManager.isLogin(app))

            // add a new one
            click(portal, R.id.login_other)
            connections = next<BCAllConnectionActivity>().second
            // The form is started by the connections screen here, not by the portal, so its result
            // is handed back to connections.
            shadowOf(connections).clickMenuItem(R.id.add_connection)
            // This local formIntent hides the field on purpose; openLoginForm was not used, so the
            // field does not hold this form's intent.
            val (formIntent, form) = next<BCLoginActivity>()
            logInWith(form, nas.address, "twostep", "twostep123")
            otpDialog(form)
            await { form.isFinishing.takeIf { it } }
            shadowOf(connections).receiveResult(formIntent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
            next<MainActivity>()
            assertEquals("twostep", BCLoginManager.getLoginData(app)!!.account)
        } finally {
            // The second server is stopped even if an assertion above fails.
            other.stop()
        }
    }

    @Test
    fun webLoginAtTheStationPageWithItsSuggestedConnectionDeniedThenAccepted() {
        nas.auth.webLogin = true
        // Installing WebLoginBrowser lets signIn complete the station's login page without a real
        // browser.
        WebLoginBrowser.install(app)
        val suggested = "http://localhost:${nas.port}"
        nas.auth.suggestUrl = suggested
        val portal = startApp<BCAuthActivity>()
        var form = openLoginForm(portal)
        webLogIn(form)
        // Denying the suggestion keeps the address the user typed, as the assertions on
        // userInputAddress and noise then check.
        suggestion(suggested).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        val main = finishLogin(portal, form)
        val denied = BCLoginManager.getLoginData(app)!!
        assertEquals(nas.address, denied.userInputAddress)
        assertNotNull(denied.noise)
        // The first camera row reads Online once the main page has loaded the camera list.
        await { cameraStatus(main, 0)?.takeIf { it == "Online" } }

        click(main, R.id.logout)
        val portal2 = next<BCAuthActivity>().second
        form = openLoginForm(portal2)
        webLogIn(form)
        // Accepting the suggestion makes the suggested URL the base URL; it is compared with a
        // trailing slash added.
        suggestion(suggested).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        finishLogin(portal2, form)
        assertEquals("$suggested/", BCLoginManager.getLoginData(app)!!.baseUrl.toString())
    }

    @Test
    fun webLoginRedirectThroughTheStartThenItsDroppedSessionResumes() {
        nas.auth.webLogin = true
        nas.syapi.settings["admin|${app.packageName}"] = mapOf("mobile_enable" to true)
        WebLoginBrowser.install(app)
        val form = openLoginForm(startApp())
        type(form, R.id.address, nas.address)
        click(form, R.id.next)
        // The started activity wraps the authorization intent in the authIntent extra; that
        // intent's data is the page to sign in on.
        val page = await { shadowOf(app).nextStartedActivity }.getParcelableExtra<Intent>("authIntent")!!.data.toString()
        val redirect = WebLoginBrowser.signIn(app, page, "admin", "admin123")
        // the app was ended while the browser was open: the redirect starts it anew
        newProcess()
        // setClass in startApp replaces the component of the VIEW intent, so SplashActivity
        // receives the redirect URI as its data.
        startApp<BCAuthActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        val main = next<MainActivity>().second
        assertNotNull(BCLoginManager.getLoginData(app)!!.noise)
        await { cameraStatus(main, 0)?.takeIf { it == "Online" } }
        readNotificationSettings(main)

        // the station drops the session: the main page's next refresh resumes it and shows the cameras as they are now
        nas.auth.sessions.clear()
        // The server's camera 1 changes state at the same time as its sessions are dropped.
        nas.station.cameras.getValue(1).status = "DISCONNECTED"
        // The refresh runs on the test thread, blocking until it returns.
        runBlocking { CameraStatusRepository.refresh() }
        await { cameraStatus(main, 0)?.takeIf { it == "Disconnected" } }
        // the request works resume it too, also with their environment kept from before a restart
        readNotificationSettings(main)
        // Dropping the sessions again before the restart checks that the resumed session is not
        // kept only in memory.
        nas.auth.sessions.clear()
        newProcess()
        readNotificationSettings(startApp())
    }

    // region the user's steps

    /** Address, Next: the station's login page opens, the user signs in there, and AppAuth hands the redirect back to the form. */
    private fun webLogIn(form: BCLoginActivity) {
        // Web login has no account step: after Next, the first started activity is AppAuth's
        // launch intent.
        type(form, R.id.address, nas.address)
        click(form, R.id.next)
        val launch = await { shadowOf(app).nextStartedActivity }
        // Building AuthorizationManagementActivity with that intent makes it start the browser
        // intent whose data is the login page.
        val appAuth = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, launch).setup()
        val page = await { shadowOf(app).nextStartedActivity }.data.toString()
        val redirect = WebLoginBrowser.signIn(app, page, "admin", "admin123")
        // Pause, new intent and resume copy what happens when the browser returns the redirect to
        // AppAuth.
        appAuth.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, Uri.parse(redirect))).resume()
        // AppAuth's result goes back to the form, keyed by the launch intent the form started.
        shadowOf(form).receiveResult(launch, shadowOf(appAuth.get()).resultCode, shadowOf(appAuth.get()).resultIntent)
    }

    /** The dialog with the address the station suggests. */
    private fun suggestion(url: String) = await {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.contains(url) == true }
    }

    /** Notification settings, from the main page: the station's state read through the request works (mobile notifications on). */
    private fun readNotificationSettings(main: MainActivity) {
        click(main, R.id.notification_settings)
        // The settings screen is built from the intent the main page started.
        val settings = Robolectric.buildActivity(NotificationSettingsActivity::class.java, await { shadowOf(app).nextStartedActivity }).setup()
        // assertIsOn throws until the toggle is on; runCatching turns that into false, so
        // waitUntil polls for up to 20 s.
        compose.waitUntil(20_000) { runCatching { compose.onNodeWithText(app.getString(R.string.push_mobile_notifications)).assertIsOn() }.isSuccess }
        // The screen is torn down after the check; every call builds its own.
        settings.pause().stop().destroy()
    }

    /**
     * Returns null while the row or its text is missing, which lets await keep polling.
     */
    private fun cameraStatus(main: MainActivity, row: Int) =
        main.findViewById<ViewGroup>(R.id.camera_list).getChildAt(row)?.findViewById<TextView>(R.id.camera_status)?.text?.toString()

    /** From the portal: the login form, address, account and password; returns the main page it opens. */
    private fun logIn(portal: BCAuthActivity, address: String, account: String, password: String): MainActivity {
        // Uses the same form steps as logInWith, then the same portal hand-back as finishLogin.
        val form = openLoginForm(portal)
        logInWith(form, address, account, password)
        return finishLogin(portal, form)
    }

    private fun logInWith(form: BCLoginActivity, address: String, account: String, password: String) {
        type(form, R.id.address, address)
        click(form, R.id.next)
        // The account field appears only after the address step succeeds.
        await { form.findViewById<View>(R.id.account) }
        type(form, R.id.account, account)
        type(form, R.id.password, password)
        click(form, R.id.login_button)
    }

    /** Answers the 2-step code dialog with the code of the stand-in's account "twostep". */
    private fun otpDialog(form: BCLoginActivity) {
        // The dialog fragment exists before its dialog does, so the test waits until both are
        // there.
        val otp = await { (form.supportFragmentManager.findFragmentByTag("otp_input_dialog") as? DialogFragment)?.dialog as? AlertDialog }
        // The code field is the first EditText found in the dialog's views; the code comes from
        // otpCode with the fixed string shown.
        find(otp.window!!.decorView, EditText::class.java)!!.setText(nas.auth.otpCode("12345678901234567890"))
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Returns null for a position that has no view holder yet, for example before layout.
     */
    private fun row(activity: Activity, listId: Int, position: Int): View? =
        activity.findViewById<RecyclerView>(listId).findViewHolderForAdapterPosition(position)?.itemView

    /** Launches the app as the launcher does (or with [launch]); returns the screen it goes to after the splash. */
    private inline fun <reified T : Activity> startApp(launch: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): T {
        // setClass overrides whatever component the launch intent had, so every launch goes
        // through the splash.
        Robolectric.buildActivity(SplashActivity::class.java, launch.setClass(app, SplashActivity::class.java)).setup()
        // Advances the main looper's clock by one second so that delayed work posted by the splash
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        return next<T>().second
    }

    /** The activity the app started last, shown; with the intent it was started with. */
    private inline fun <reified T : Activity> next(): Pair<Intent, T> = nextController<T>().let { (intent, controller) -> intent to controller.get() }

    private inline fun <reified T : Activity> nextController(): Pair<Intent, ActivityController<T>> {
        // nextStartedActivity removes the intent it returns, so each call sees the following
        // start.
        val intent = await { shadowOf(app).nextStartedActivity }
        // Fails at once if the app went to a different screen than the caller expects.
        assertEquals(T::class.java.name, intent.component!!.className)
        // setup takes the activity through create, start, resume and visible, so its views can be
        // found and clicked.
        return intent to Robolectric.buildActivity(T::class.java, intent).setup()
    }

    /** No dialog was shown on the activity, one that a turn of the screen left behind. */
    private fun assertNoDialogOn(activity: Activity) = assertTrue(ShadowDialog.getShownDialogs().none { dialog ->
        generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
    })

    /**
     * Set by openLoginForm and read by finishLogin, so finishLogin must follow the openLoginForm
     * of the same form; a later openLoginForm replaces it.
     */
    private lateinit var formIntent: Intent

    private fun openLoginForm(portal: BCAuthActivity): BCLoginActivity {
        click(portal, R.id.login_button)
        // The intent is stored because the portal's receiveResult must be given the intent it
        // started.
        return next<BCLoginActivity>().also { formIntent = it.first }.second
    }

    /** The form hands its login back to the portal, which opens the main page. */
    private fun finishLogin(portal: BCAuthActivity, form: BCLoginActivity): MainActivity {
        // The form finishes by itself after a successful login; its result code and data are then
        // read from its shadow.
        await { form.isFinishing.takeIf { it } }
        shadowOf(portal).receiveResult(formIntent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        // Beyond reaching the main page, the login must also be recorded as active.
        return next<MainActivity>().second.also { assertTrue(BCLoginManager.isLogin(app)) }
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun click(activity: Activity, id: Int) = click(activity.window.decorView, id)

    /**
     * performClick returns true only when a click listener handled the click, so clicking a view
     * that has no listener fails the test.
     */
    private fun click(view: View, id: Int) = assertTrue(view.findViewById<View>(id).performClick())

    /**
     * A depth-first search that returns the view itself when it matches, otherwise the first match
     * among its children in order, or null.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    /** Runs the app's main thread until the condition gives a value (the stand-in answers on its own threads). */
    private fun <T : Any> await(condition: () -> T?): T {
        // At most 1000 rounds with a 10 ms sleep each, so a little over 10 s, plus idle time,
        // before giving up.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            // A Boolean condition has to be turned into null while false, which is why the callers
            // use takeIf.
            condition()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
