/*
 * Exercises the rules the login screens rest on, under Robolectric. LoginErrorUtil turns
 * exceptions into dialogs. CookieManager keeps one session per address, account and HTTPS flag.
 * ShareHistoryManager picks the recommended account, and OnlineStatusViewModel polls stations.
 * setUp calls newProcess before each test to clear the cached singletons, so every test starts as
 * a fresh process would, and a test calls it again to simulate a restart. Singletons are always
 * fetched through getInstance(app) after a reset rather than held in fields, so each call sees the
 * instance that is live at that moment.
 */
package com.zalvono.sylibx.switchaccount.core

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.zalvono.bee.cam.ui.auth.BCLoginActivity
import com.zalvono.device.AndroidKeyStoreStandIn
import com.zalvono.dscam.R
import com.zalvono.nas.NasServer
import com.zalvono.nas.hostname
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.throwable.LoginRevokedException
import com.zalvono.sylibx.switchaccount.core.history.manager.ShareHistoryManager
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecordWrapper
import com.zalvono.sylibx.switchaccount.core.manager.CookieManager
import com.zalvono.sylibx.switchaccount.core.ui.util.LoginErrorUtil
import com.zalvono.sylibx.switchaccount.core.ui.viewmodel.OnlineStatusViewModel
import com.zalvono.sylibx.sycertificatemanager.ui.activity.AbstractCertificateManageActivity
import com.zalvono.sylibx.syhttp3.relay.RelayException
import com.zalvono.sylibx.webapi.throwable.WebApiException
import java.net.ConnectException
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rules the login screens rest on: login errors to dialogs, sessions per account, the recommended account, online polling. */
@RunWith(RobolectricTestRunner::class)
class SwitchAccountRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Cookies built by cookie() take this URL's host, nas.local, as their domain.
     */
    private val baseUrl = "http://nas.local:5000/".toHttpUrl()

    @Before
    fun setUp() {
        // The key store setup comes before newProcess, so singletons rebuilt during the test find
        // it in place.
        AndroidKeyStoreStandIn.install()
        newProcess()
    }

    @Test
    fun loginErrorsBecomeDialogs() {
        // The login theme is set before setup so that the AppCompat dialogs inflate with its
        // attributes.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppTheme_Login) }.setup().get()
        fun show(e: Throwable, canEdit: Boolean = false, loginData: LoginData? = null): AlertDialog {
            // Dismissing the last dialog first lets getLatestDialog return the dialog this call
            // shows, not a leftover from the previous case.
            ShadowDialog.getLatestDialog()?.dismiss()
            LoginErrorUtil.showError(activity, e, false, false, canEdit, null, loginData,
                AbstractCertificateManageActivity::class.java, BCLoginActivity::class.java)
            // Idling the main looper runs anything showError posted before the dialog is read.
            shadowOf(Looper.getMainLooper()).idle()
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text
        fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
        // A button that exists but is hidden reads as null, which is how a dialog without Cancel
        // is told apart from one with it.
        fun AlertDialog.button(which: Int) = getButton(which).takeIf { it.isShown }?.text?.toString()

        // a wrong password: only a saved account's dialog offers to edit it
        val wrong = show(WebApiException(400))
        assertEquals(app.getString(R.string.error_login_failed), wrong.title())
        assertEquals(app.getString(R.string.error_invalid_account_password), wrong.message().toString())
        // Without canEdit only the positive OK button is visible.
        assertEquals(listOf("OK", null), listOf(wrong.button(AlertDialog.BUTTON_POSITIVE), wrong.button(AlertDialog.BUTTON_NEGATIVE)))
        val editable = show(WebApiException(400), canEdit = true)
        assertEquals(listOf("Edit connection", "Cancel"), listOf(editable.button(AlertDialog.BUTTON_POSITIVE), editable.button(AlertDialog.BUTTON_NEGATIVE)))

        // blocked IP: the message ends with a "Learn more" link
        val blocked = show(WebApiException(407)).message() as Spanned
        // The message starts with the error text, a newline and the learn-more label, and carries
        // exactly one URLSpan, whose URL contains the anchor #x_anchor_id5.
        assertTrue(blocked.startsWith(app.getString(R.string.error_max_failed_attempts) + "\n" + app.getString(R.string.str_learn_more)))
        assertTrue(blocked.getSpans(0, blocked.length, URLSpan::class.java).single().url.contains("#x_anchor_id5"))

        // Only the first line of each message is compared when more text follows a newline.
        assertEquals(app.getString(R.string.error_verify_quickconnect_id), show(RelayException(4)).message().toString().substringBefore("\n"))
        assertEquals(app.getString(R.string.error__login__session_timeout__action), show(LoginRevokedException()).message().toString())
        // unreachable: every address the typed one stands for is named
        val unreachable = show(ConnectException(), loginData = LoginData("nas.local", "admin", false))
        // Worked example: nas.local with HTTPS off expands to nas.local:5000/ and nas.local:80/,
        // which are joined by a comma into the message's address argument.
        assertEquals(app.getString(R.string.error_connect_fail_with_address, "nas.local:5000/,nas.local:80/"), unreachable.message().toString().substringBefore("\n"))

        // a 2-step error asks for the code instead
        val shown = ShadowDialog.getShownDialogs().size
        LoginErrorUtil.showError(activity, WebApiException(403), false, false, true, null, null,
            AbstractCertificateManageActivity::class.java, BCLoginActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        // The code prompt is a fragment tagged otp_input_dialog, not an AlertDialog built by show.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("otp_input_dialog") != null)
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)

        // no network: whatever the error
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With the active network set to null, even a wrong-password code gives the unreachable
        // dialog, so the network check decides before the error code does.
        val offline = show(WebApiException(400), canEdit = true)
        assertEquals(app.getString(R.string.error_nas_unreachable), offline.title())
        assertEquals(app.getString(R.string.error_verify_mobile_nas_connectivity), offline.message().toString())
    }

    @Test
    fun eachAccountKeepsItsOwnSession() {
        // This jar returns both cookies for any URL; id carries the session id sid-1 and _SSID is
        // a second cookie.
        val jar = jarOf(baseUrl, cookie("id", "sid-1"), cookie("_SSID", "rs"))
        val loginData = LoginData("nas.local", "admin", false, password = "p1", baseUrl = baseUrl)
        CookieManager.getInstance(app).setCookieData(loginData, jar, AuthVo(sid = "sid-1"))
        CookieManager.getInstance(app).setCookieData(loginData.copy(account = "other"), jarOf(baseUrl), AuthVo()) // no cookies: nothing kept

        newProcess() // kept on the phone, encrypted
        // After the reset, this new manager can only answer from what was stored.
        val manager = CookieManager.getInstance(app)
        // the key is address, account and HTTPS: not the password
        val session = manager.getCookieData(HistoryRecord("nas.local", "admin", "changed", false, null, null))!!
        // The cookies come back in the order the jar gave them, with the origin URL and the AuthVo
        // saved beside them.
        assertEquals(listOf("id=sid-1", "_SSID=rs"), session.cookies.map { "${it.name}=${it.value}" })
        assertEquals(baseUrl, session.originUrl)
        assertEquals("sid-1", session.authVo.sid)
        // Another account on the same address has no session, because an empty jar stores nothing;
        // the same account with HTTPS on is a different key.
        assertNull(manager.getCookieData(HistoryRecord("nas.local", "other", null, false, null, null)))
        assertNull(manager.getCookieData(HistoryRecord("nas.local", "admin", null, true, null, null)))

        // removing the session drops only its id: the other cookies stay for the next login
        manager.removeCookieData(loginData)
        assertNull(manager.getCookieData(loginData))
        // getCookieDataExcludeID still answers after the removal and holds every cookie except id.
        assertEquals(listOf("_SSID"), manager.getCookieDataExcludeID(loginData)!!.cookies.map { it.name })
    }

    @Test
    fun recommendedAccountIsTheFirstWithASessionElseWithAPasswordElseTheFirst() {
        val history = ShareHistoryManager.getInstance(app)
        // An empty history recommends nothing.
        assertNull(history.recommendHistory)
        val noPassword = HistoryRecord("a.local", "first", null, false, null, null)
        val withPassword = HistoryRecord("b.local", "second", "p", false, null, null)
        val withSession = HistoryRecord("c.local", "third", null, false, null, null)
        history.saveHistory(noPassword)
        // A lone record with neither a password nor a session is still recommended, because the
        // fallback is the first record.
        assertEquals(noPassword, history.recommendHistory)
        listOf(withSession, withPassword, noPassword).forEach(history::saveHistory) // the latest saved comes first
        // Saving noPassword again moves it to the front instead of adding a duplicate, leaving
        // three records with noPassword first.
        assertEquals(listOf(noPassword, withPassword, withSession), history.getAllHistory())
        // No record has a session yet, so withPassword, the first record with a password, wins
        // over noPassword even though noPassword sits ahead of it.
        assertEquals(withPassword, history.recommendHistory)
        CookieManager.getInstance(app).setCookieData(withSession.toLoginData().apply { baseUrl = this@SwitchAccountRulesTest.baseUrl },
            jarOf(baseUrl, cookie("id", "s")), AuthVo())
        // One id cookie stored for withSession makes it the recommendation, although it is last in
        // the list.
        assertEquals(withSession, history.recommendHistory)
    }

    @Test
    fun pollingTellsOnlineWithHostNameAndOffline() {
        // The running server is given a hostname so the poll has a name to read back.
        val nas = NasServer().start().apply { hostname = "Garage" }
        // Starting and then stopping a server yields an address where nothing listens.
        val gone = NasServer().start().also { it.stop() }
        try {
            val online = wrapper(nas.address)
            val offline = wrapper(gone.address)
            val viewModel = OnlineStatusViewModel(app)
            viewModel.startPollOnlineStatus(listOf(online, offline))
            // The poll reports from off the test thread, so each round idles the main looper to
            // deliver posted updates; the wait is bounded at 500 rounds of 10 ms.
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                if (online.isOnline != null && offline.isOnline != null && online.mHostname != null) return@repeat
                Thread.sleep(10)
            }
            // Polling stops before the asserts so that no later update can change the wrappers.
            viewModel.stopPollOnlineStatus()
            assertEquals(listOf(true, false), listOf(online.isOnline, offline.isOnline))
            assertEquals("Garage", online.mHostname)
            assertNull(offline.mHostname)
            // Besides setting the wrappers, the view model caches the status and the hostname per
            // history record.
            assertEquals(true, viewModel.getStatusFromCache(online.mHistoryRecord))
            assertEquals("Garage", viewModel.getHostnameFromCache(online.mHistoryRecord))
        } finally {
            nas.stop()
        }
    }

    /**
     * Every wrapper uses account admin, password p and HTTP, with its remaining fields zero or
     * false.
     */
    private fun wrapper(address: String) = HistoryRecordWrapper(HistoryRecord(address, "admin", "p", false, null, null), 0, false, 0)

    /**
     * The cookies expire a minute from now, so they are still valid when read back within the
     * test.
     */
    private fun cookie(name: String, value: String) =
        Cookie.Builder().name(name).value(value).domain(baseUrl.host).path("/").expiresAt(System.currentTimeMillis() + 60_000).build()

    /**
     * The jar is read-only: loadForRequest returns the given cookies whatever the URL, and
     * saveFromResponse drops what it gets.
     */
    private fun jarOf(url: HttpUrl, vararg cookies: Cookie) = object : CookieJar {
        override fun loadForRequest(url: HttpUrl) = cookies.toList()
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {}
    }
}
