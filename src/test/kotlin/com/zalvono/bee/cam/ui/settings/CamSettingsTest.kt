/*
 * Tests a camera's settings screen. Each test starts MainActivity, taps a row of camera_list and
 * opens CamSettingsActivity from the intent that the tap started. It then drives the settings'
 * Compose list while reading and changing the cameras and recordings on station.nas.station. A
 * camera status set on the station before opening decides which rows and dialogs appear. The
 * helpers shows and click wait for a text and scroll the list to it when needed. Each test gets a
 * new LoggedInStation, and tearDown stops its nas.
 */
package com.zalvono.bee.cam.ui.settings

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.unit.dp
import com.zalvono.bee.cam.LoggedInStation
import com.zalvono.bee.cam.domain.camera.CameraStatusRepository
import com.zalvono.dscam.R
import com.zalvono.dscam.activities.MainActivity
import com.zalvono.dscam.cameraedit.CamAdjustActivity
import com.zalvono.dscam.cameraedit.CamDetectSettingsActivity
import com.zalvono.dscam.cameraedit.CamDeviceManagementActivity
import com.zalvono.dscam.cameraedit.CamEditConnectionActivity
import com.zalvono.dscam.cameraedit.CamMultiViewActivity
import com.zalvono.dscam.cameraedit.CamVideoAndAudioFormatActivity
import com.zalvono.dscam.databinding.ItemCameraBinding
import com.zalvono.nas.station
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A camera's settings, opened from the main page, on the cameras of the NAS stand-in. */
@RunWith(RobolectricTestRunner::class)
class CamSettingsTest {
    /**
     * No activity of its own; the rule finds the Compose content of the settings and of the other
     * screens the test opens.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val station = LoggedInStation()
    /**
     * The cameras map keyed by id; getValue throws if an id is missing.
     */
    private val cameras get() = station.nas.station.cameras

    @After
    fun tearDown() = station.nas.stop()

    /** The app from its start to the settings of the camera in the main page's row [index]. */
    private fun openSettings(index: Int): Pair<MainActivity, CamSettingsActivity> {
        val main = station.startApp<MainActivity>()
        // childCount > index means row index exists; the list fills only after the station
        // answers.
        station.waitFor { main.findViewById<ViewGroup>(R.id.camera_list).childCount > index }
        main.findViewById<ViewGroup>(R.id.camera_list).getChildAt(index).performClick()
        val settings = station.open<CamSettingsActivity>(station.started(main))
        // Waiting for this first entry makes sure the settings have loaded before a test acts.
        shows("Camera information")
        return main to settings
    }

    /** Waits until [text] is on screen, the settings list scrolled to it. */
    private fun shows(text: String) = station.waitFor {
        // A node already present ends the wait. Otherwise the scrollable node is scrolled to the
        // text; runCatching turns a failed scroll into false, so waitFor keeps polling.
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /**
     * onNodeWithText needs a single match, so a text shown twice makes the click fail.
     */
    private fun click(text: String) {
        shows(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * One "name status" string per row, read through the row's binding, for example "Front door
     * Disabled".
     */
    private fun mainRows(main: MainActivity) = main.findViewById<ViewGroup>(R.id.camera_list).let { list ->
        (0 until list.childCount).map { ItemCameraBinding.bind(list.getChildAt(it)).run { "${cameraName.text} ${cameraStatus.text}" } }
    }

    @Test
    fun statusRowSettingsAndTheDialogsThatKeepTheCamera() {
        // Set on the station before opening, so the status row starts as "Disconnected".
        cameras.getValue(1).status = "DISCONNECTED"
        val (main, _) = openSettings(0)
        shows("Disconnected")
        shows("BC500")
        // Camera 1 starts with three recordings on the station.
        shows("3 recordings")

        click("Delete recordings")
        compose.onNodeWithText("Delete all recordings of this camera?").assertExists()
        compose.onNodeWithText("OK").performClick()
        shows("0 recordings")
        // The confirmation removed every recording of camera 1 on the station, not only the count
        // shown.
        assertTrue(station.nas.station.recordings.none { it.cameraId == 1 })

        click("Restart camera")
        compose.onNodeWithText("OK").performClick()
        shows("Online")
        // Restarting sets the station status to NORMAL, which the screen shows as "Online".
        assertEquals("NORMAL", cameras.getValue(1).status)

        click("Disable camera")
        compose.onNodeWithText("OK").performClick()
        shows("Disabled")
        assertEquals("DISABLED", cameras.getValue(1).status)
        // The main page updates on its own schedule, so its row is polled rather than read once.
        station.waitFor { mainRows(main)[0] == "Front door Disabled" }
    }

    @Test
    fun removalsLeaveTheStationAndCloseTheSettings() {
        val (main, settings) = openSettings(0)
        // a camera on the station: remove asks with the option to delete its recordings
        click("Remove and reset camera")
        // Ticks the option, so the removal also deletes camera 1's recordings.
        compose.onNodeWithText("Also delete its recordings").performClick()
        compose.onNodeWithText("OK").performClick()
        // After the removal, a dialog says the camera is gone; the wait lasts until it is showing.
        station.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertFalse(cameras.containsKey(1))
        assertTrue(station.nas.station.recordings.none { it.cameraId == 1 })
        val gone = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("This camera is no longer on the station.", gone.findViewById<TextView>(android.R.id.message)!!.text.toString())
        gone.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog's positive button finishes the settings.
        station.waitFor { settings.isFinishing }
        // The main page drops from four rows to three.
        station.waitFor { mainRows(main).size == 3 }
    }

    @Test
    fun deletedCameraLeadsToLearnMoreAndStraightToTheRemoveConfirmation_lastRowHasRoomBelow() {
        // A DELETED status on the second camera, which row 1 opens.
        cameras.getValue(2).status = "DELETED"
        val (_, settings) = openSettings(1)
        // the status of an unavailable camera leads to the page on what can be done
        click("Deleted")
        // Tapping the status starts a view intent for the page about unavailable cameras.
        assertEquals("https://sy.to/beecamunavailble", station.started(settings).dataString)
        // the last row is followed by 56 dp of room
        compose.onNode(hasScrollAction()).performScrollToIndex(16)
        val list = compose.onNode(hasScrollAction()).fetchSemanticsNode().boundsInRoot
        val last = compose.onNodeWithText("Remove and reset camera").fetchSemanticsNode().boundsInRoot
        // 56 dp is converted to pixels with the root's density; at density 2 the gap must be at
        // least 112 px.
        assertTrue(list.bottom - last.bottom >= with(compose.onRoot().fetchSemanticsNode().layoutInfo.density) { 56.dp.toPx() })

        // For a deleted camera the entry reads "Remove camera", and its dialog has no
        // delete-recordings option.
        click("Remove camera")
        compose.onNodeWithText("Remove this camera from the station?").assertExists()
        assertTrue(compose.onAllNodes(hasText("Also delete its recordings")).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("OK").performClick()
        station.waitFor { !cameras.containsKey(2) }
        // Camera 2's three recordings remain on the station after the camera is removed.
        assertEquals(3, station.nas.station.recordings.count { it.cameraId == 2 })
    }

    @Test
    fun cameraEditEntriesOpenTheirScreenThatClosesWhenTheCameraBecomesUnavailable() {
        val (_, settings) = openSettings(0)
        // Each entry paired with the activity it should start.
        val screens = listOf(
            "Camera information" to CamDeviceManagementActivity::class.java,
            "Video and audio format" to CamVideoAndAudioFormatActivity::class.java,
            "Image" to CamAdjustActivity::class.java,
            "Connection" to CamEditConnectionActivity::class.java,
            "Multi-view" to CamMultiViewActivity::class.java,
        )
        // Clicks each entry and checks the started intent. The intents are kept so the screens can
        // be launched later.
        val intents = screens.associate { (entry, screen) ->
            click(entry)
            val intent = station.started(settings)
            assertEquals(screen.name, intent.component?.className)
            // The default 0 makes a missing camId extra fail the check.
            assertEquals(1, intent.getIntExtra("camId", 0))
            entry to intent
        }
        click("Recording and detection")
        // Detection target sits inside the recording and detection screen, not in the settings
        // list.
        compose.onNodeWithText("Detection target").performClick()
        val detection = station.started(settings)
        assertEquals(CamDetectSettingsActivity::class.java.name, detection.component?.className)

        // with the station out of reach, a screen says so
        station.nas.unreachable = true
        // With the station out of reach, launching the connection screen ends in an error toast.
        station.open<Activity>(intents.getValue("Connection"))
        station.waitFor { ShadowToast.getTextOfLatestToast() == "An error occurred." }
        station.nas.unreachable = false

        val adjust = station.open<Activity>(intents.getValue("Image"))
        // The image screen shows brightness 50 as read from the station.
        station.waitFor { texts(adjust).contains("brightness: 50") }
        assertEquals("Image", adjust.title)

        cameras.getValue(1).status = "DISCONNECTED"
        // refresh reads the new status at once rather than waiting for the repository's own
        // update. The open screen then shows a dialog whose positive button finishes it.
        runBlocking { CameraStatusRepository.refresh() }
        station.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        station.waitFor { adjust.isFinishing }
    }

    /**
     * Collects views whose text contains ":"; the cast fails if a matching view is not a TextView.
     */
    private fun texts(activity: Activity): List<String> {
        val found = ArrayList<android.view.View>()
        activity.window.decorView.findViewsWithText(found, ":", android.view.View.FIND_VIEWS_WITH_TEXT)
        return found.map { (it as TextView).text.toString() }
    }
}
