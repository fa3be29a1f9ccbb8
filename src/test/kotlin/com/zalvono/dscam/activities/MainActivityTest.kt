/*
 * Runs MainActivity under Robolectric on a logged-in station and stops the station's NAS server
 * after each test. Each test starts the app through the station and waits for asynchronous
 * loading. It then reads the camera list by binding every child of camera_list with
 * ItemCameraBinding, and compares names, status texts, status icons and the intents that clicks
 * start. The first test also changes a camera's status on the server and refreshes
 * CameraStatusRepository, to show the list follows later changes. The second clicks each menu
 * entry and checks which activity it opens.
 */
package com.zalvono.dscam.activities

import android.view.ViewGroup
import android.widget.TextView
import com.zalvono.bee.cam.LoggedInStation
import com.zalvono.bee.cam.domain.camera.CameraStatusRepository
import com.zalvono.bee.cam.ui.more.BCSystemSettingActivity
import com.zalvono.bee.cam.ui.settings.CamSettingsActivity
import com.zalvono.dscam.R
import com.zalvono.dscam.databinding.ItemCameraBinding
import com.zalvono.nas.station
import com.zalvono.sylibx.beestation.push.presentation.ui.NotificationSettingsActivity
import com.zalvono.sylibx.beestation.push.presentation.ui.history.NotificationHistoryActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main page as the app opens it after login, on the cameras of the NAS stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own LoggedInStation
     * and its own server, which tearDown stops.
     */
    private val station = LoggedInStation()

    @After
    fun tearDown() = station.nas.stop()

    /**
     * Rows are rebound from the list's current children on every call, so a call after the adapter
     * has updated sees the new views; with four cameras it yields four bindings in list order.
     */
    private fun rows(main: MainActivity) = main.findViewById<ViewGroup>(R.id.camera_list).let { list ->
        (0 until list.childCount).map { ItemCameraBinding.bind(list.getChildAt(it)) }
    }

    /**
     * Name first, then status: the pair that the row assertions compare.
     */
    private fun ItemCameraBinding.texts() = listOf(cameraName.text.toString(), cameraStatus.text.toString())

    @Test
    fun listsTheCamerasWithTheirStatusKeptCurrentAndOpensTheirSettings() {
        // Camera 4 gets a status the app has no label for before the app starts, so the first load
        // shows it as "Unknown" with the warning icon.
        station.nas.station.cameras.getValue(4).status = "SOMETHING_NEW"
        val main = station.startApp<MainActivity>()
        // The list fills asynchronously; waiting for all four rows keeps the assertions below from
        // reading a partly filled list.
        station.waitFor { rows(main).size == 4 }

        val rows = rows(main)
        assertEquals(
            listOf(listOf("Front door", "Online"), listOf("Living room", "Online"), listOf("Garage", "Disabled"), listOf("Backyard", "Unknown")),
            rows.map { it.texts() },
        )
        // only an online camera has the record icon, only a disabled one the slashed icon
        assertEquals(
            listOf(R.drawable.bc_ic_record, R.drawable.bc_ic_record, R.drawable.bc_ic_record_slash, R.drawable.bc_ic_record_warning),
            rows.map { shadowOf(it.cameraStatusIcon.drawable).createdFromResId },
        )

        // The third row is "Garage", so its click must start CamSettingsActivity with camId 3.
        rows[2].root.performClick()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(CamSettingsActivity::class.java.name, settings.component?.className)
        assertEquals(3, settings.getIntExtra("camId", 0))

        // The server's change is only seen after a refresh; runBlocking lets the refresh finish
        // before the wait for the first row to read "Disconnected".
        station.nas.station.cameras.getValue(1).status = "DISCONNECTED"
        runBlocking { CameraStatusRepository.refresh() }
        station.waitFor { rows(main)[0].texts() == listOf("Front door", "Disconnected") }
    }

    @Test
    fun entriesOpenTheirScreens() {
        val main = station.startApp<MainActivity>()

        // Each click starts an activity, and started(main) takes the next one; open builds it so
        // its content loads, then the account list must show both "admin" and "twostep".
        main.findViewById<TextView>(R.id.user_management).performClick()
        val users = station.open<BCSystemSettingActivity>(station.started(main))
        station.waitFor { users.window.decorView.findViewsWithText("admin").isNotEmpty() }
        assertTrue(users.window.decorView.findViewsWithText("twostep").isNotEmpty())

        // These three entries are checked only by the class name of the intent they start; their
        // screens are not opened.
        main.findViewById<TextView>(R.id.debug_settings).performClick()
        assertEquals(DebugSettingActivity::class.java.name, station.started(main).component?.className)
        main.findViewById<TextView>(R.id.notification_settings).performClick()
        assertEquals(NotificationSettingsActivity::class.java.name, station.started(main).component?.className)
        main.findViewById<TextView>(R.id.notification_history).performClick()
        assertEquals(NotificationHistoryActivity::class.java.name, station.started(main).component?.className)
    }

    /**
     * Collects into a new list the views under this one that the platform's text search matches.
     */
    private fun android.view.View.findViewsWithText(text: String) =
        ArrayList<android.view.View>().also { findViewsWithText(it, text, android.view.View.FIND_VIEWS_WITH_TEXT) }
}
