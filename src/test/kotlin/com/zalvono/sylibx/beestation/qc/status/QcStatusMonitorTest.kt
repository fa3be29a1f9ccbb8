/*
 * Tests the QuickConnect status monitor. The debug switch or QcStatusManager starts
 * MonitorQcStatusService, and relay events set the picture of a floating icon added to the current
 * activity's decor view. Robolectric only records the app's service start and stop requests, so
 * awaitService reads them from the shadow application and drives a ServiceController itself.
 * newProcess clears two singletons by reflection and initializes QcStatusManager again, as a
 * process restart would. The icon is found as a direct FloatingIconView child of the decor view,
 * and its picture is matched by bitmap identity with the drawable resource.
 */
package com.zalvono.sylibx.beestation.qc.status

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.preference.SwitchPreference
import androidx.test.core.app.ApplicationProvider
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.device.AndroidKeyStoreStandIn
import com.zalvono.dscam.activities.DebugSettingActivity
import com.zalvono.dscam.activities.DebugSettingFragment
import com.zalvono.dscam.activities.MainActivity
import com.zalvono.dscam.activities.clickRow
import com.zalvono.nas.NasServer
import com.zalvono.sylibx.beestation.qc.status.floatingicon.FloatingIconManager
import com.zalvono.sylibx.beestation.qc.status.floatingicon.FloatingIconView
import com.zalvono.sylibx.beestation.qc.status.monitoring.MonitorQcStatusService
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.syhttp3.events.RelayEvent
import com.zalvono.sylibx.syhttp3.events.RelayEventManager
import com.zalvono.sylibx.syhttp3.relay.RelayRecord
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.api.ApiInfoWebApi
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class QcStatusMonitorTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val nas = NasServer()
    /**
     * Null while no service runs; awaitService and tearDown keep it in step with the app's start
     * and stop requests.
     */
    private var service: ServiceController<MonitorQcStatusService>? = null
    /**
     * Raised on every startCommand, so each start gets a new id.
     */
    private var startId = 0

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        nas.start()
        newProcess()
    }

    /**
     * Robolectric makes a new Application for each test while these singletons live on in the class
     * loader: forget the earlier test's (or process's), as a new process would, and let this Application's set them.
     */
    private fun newProcess() {
        listOf(QcStatusManager::class.java to "INSTANCE", FloatingIconManager::class.java to "instance").forEach { (c, f) ->
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        // Initialized after the fields are cleared, so the manager is bound to this test's
        // Application.
        QcStatusManager.initialize(app)
    }

    @After
    fun tearDown() {
        // Destroys a service still running at the end, so it does not outlive the test.
        service?.destroy()
        nas.stop()
    }

    @Test
    fun quickConnectSwitchShowsTheConnectionKindOverTheAppsActivities() {
        val baseUrl = "http://${nas.address}/".toHttpUrl()
        // The saved login points at the local server, so the monitor has a station to report on.
        BCLoginManager.saveLogin(app, LoginData(nas.address, "admin", false, baseUrl = baseUrl))
        val before = Robolectric.buildActivity(DebugSettingActivity::class.java, DebugSettingActivity.createIntent(app)).setup()
        // Clicking the switch row makes the app request the service, which awaitService turns into
        // a running controller.
        clickRow(before.get(), app.getString(R.string.debug_quickconnect_status))
        awaitService { service != null }
        // a restart ends the process with its monitor: the switch reads Off and nothing runs until it is switched on
        before.pause().stop().destroy()
        // Destroys the controller; let { null } throws away destroy's result so that service
        // becomes null.
        service = service?.destroy().let { null }
        newProcess()
        val settings = Robolectric.buildActivity(DebugSettingActivity::class.java, DebugSettingActivity.createIntent(app)).setup()
        idle()
        val fragment = settings.get().supportFragmentManager.fragments.single() as DebugSettingFragment
        // After the restart the preference reads unchecked, and no start request is pending.
        assertFalse(fragment.findPreference<SwitchPreference>("debug_quickconnect_status")!!.isChecked)
        assertNull(shadowOf(app).nextStartedService)
        clickRow(settings.get(), app.getString(R.string.debug_quickconnect_status))
        awaitService { service != null }

        val conn = ConnectionManager(app, baseUrl, "admin", nas.address)
        // A validated ping through a ConnectionManager on the saved address is what gives the icon
        // its first picture once the looper has run.
        runBlocking { conn.validate(ApiInfoWebApi.pingAsync(conn).await()) }
        idle()
        val icon = icon(settings.get())!!
        assertIcon(R.drawable.lib_qc_status_ic_ip, icon) // 127.0.0.1 is reached directly by IP

        // Down at (100, 100), then up at (-900, 1100), far past both edges, so the icon ends
        // clamped in the bottom left corner.
        drag(icon, -1000f, 1000f) // into the bottom left corner
        val corner = margins(icon)
        settings.pause()
        // Pausing settings and starting MainActivity moves the same view instance to the new
        // activity with its margins kept.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertSame(icon, icon(main.get()))
        assertEquals(corner, margins(icon))

        main.pause()
        settings.resume()
        // Switching off again stops the service and removes the icon from the activity.
        clickRow(settings.get(), app.getString(R.string.debug_quickconnect_status))
        awaitService { service == null }
        assertNull(icon(settings.get()))
    }

    @Test
    fun onlyTheWatchedServersEventsMoveTheIconToItsCodesPicture() {
        // Only MainActivity is shown; monitoring is started directly on the manager, with
        // "nas-home" as the watched server.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        QcStatusManager.getInstance().startMonitoring()
        QcStatusManager.getInstance().updateServerInfo("nas-home", true)
        awaitService { service != null }
        // A relay record for the server with the given code; a code is an index into pictures.
        fun record(code: Int, server: String = "nas-home") = RelayRecord(RelayRecordKey.getInstance(server, true), code)
        fun send(event: RelayEvent, picture: Int) {
            RelayEventManager.send(event)
            idle()
            assertIcon(picture, icon(main)!!)
        }

        // An event for another server leaves the activity with no icon.
        RelayEventManager.send(RelayEvent.Record.Updated(record(3, "other")))
        idle()
        assertNull(icon(main))
        // Pictures for codes 0 to 8, in order, looked up by resource name through reflection; code
        // n expects pictures[n].
        val pictures = listOf("not_connected", "ip", "internal", "ddns", "fqdn", "external", "punch", "tunnel", "unknown")
            .map { R.drawable::class.java.getField("lib_qc_status_ic_$it").getInt(null) }
        // Each Updated record with codes 0 to 8 shows pictures[code].
        pictures.forEachIndexed { code, picture -> send(RelayEvent.Record.Updated(record(code)), picture) }
        // A successful ping result shows its record's code, here pictures[5].
        send(RelayEvent.Resolve.PingCacheUrlResult(true, record(5)), pictures[5])
        // A Loaded record with code 2 leaves the code 5 picture in place.
        send(RelayEvent.Record.Loaded(record(2)), pictures[5])
        // A failed request shows pictures[0] whatever its record's code, and so does a failed ping
        // result after it.
        send(RelayEvent.Interceptor.RequestProceed("nas-home", false, record(5)), pictures[0])
        send(RelayEvent.Resolve.PingCacheUrlResult(false, record(6)), pictures[0])
        // A successful request shows its record's code 6; with no record it shows pictures[0].
        send(RelayEvent.Interceptor.RequestProceed("nas-home", true, record(6)), pictures[6])
        send(RelayEvent.Interceptor.RequestProceed("nas-home", true, null), pictures[0])
        send(RelayEvent.Record.Updated(record(7)), pictures[7])
        // Clearing the watched server's record shows pictures[0].
        send(RelayEvent.Record.Cleared("nas-home"), pictures[0])
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** What Android does with the app's startService/stopService calls, until the condition holds. */
    private fun awaitService(done: () -> Boolean) {
        // Up to 100 rounds with a 20 ms sleep, about two seconds, before failing.
        repeat(100) {
            idle()
            // Takes every pending start request; the first one creates the controller, and every
            // request then gets a startCommand with the next id.
            while (true) {
                val intent: Intent = shadowOf(app).nextStartedService ?: break
                val controller = service ?: Robolectric.buildService(MonitorQcStatusService::class.java, intent).create()
                service = controller.withIntent(intent).startCommand(0, ++startId)
            }
            // Any stop request destroys the controller and sets service to null.
            if (shadowOf(app).nextStoppedService != null) service = service?.destroy().let { null }
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("the service did not come")
    }

    private fun icon(activity: Activity): FloatingIconView? {
        val decor = activity.window.decorView as ViewGroup
        // Null when the decor view has no FloatingIconView child, or more than one.
        return (0 until decor.childCount).map(decor::getChildAt).filterIsInstance<FloatingIconView>().singleOrNull()
    }

    /** The shown picture is the resource's (the tint makes a copy of the drawable, not of its bitmap). */
    private fun assertIcon(expected: Int, icon: FloatingIconView) =
        assertSame(bitmap(app.getDrawable(expected)), bitmap((icon.getChildAt(0) as ImageView).drawable))

    /**
     * Fails with ClassCastException if the drawable is not a BitmapDrawable.
     */
    private fun bitmap(drawable: android.graphics.drawable.Drawable?) = (drawable as BitmapDrawable).bitmap

    /**
     * The icon's position as its left and top margins in the FrameLayout.
     */
    private fun margins(icon: FloatingIconView) = (icon.layoutParams as FrameLayout.LayoutParams).let { it.leftMargin to it.topMargin }

    private fun drag(icon: FloatingIconView, dx: Float, dy: Float) {
        // Down at (100, 100), then move and up both at (100 + dx, 100 + dy); the looper runs
        // afterwards.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f).forEach { (action, f) ->
            icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100 + dx * f, 100 + dy * f, 0))
        }
        idle()
    }
}
