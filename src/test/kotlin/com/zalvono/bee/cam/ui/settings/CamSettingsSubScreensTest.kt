package com.zalvono.bee.cam.ui.settings

import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import com.zalvono.bee.cam.LoggedInStation
import com.zalvono.dscam.R
import com.zalvono.dscam.activities.MainActivity
import com.zalvono.nas.NasSdFile
import com.zalvono.nas.recording
import com.zalvono.nas.sdCardFiles
import com.zalvono.nas.station
import com.zalvono.nas.viewers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The SD card, sharing and recording screens of the first camera's settings, on the NAS stand-in. */
@RunWith(RobolectricTestRunner::class)
class CamSettingsSubScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val station = LoggedInStation()
    private val camera get() = station.nas.station.cameras.getValue(1)

    @After
    fun tearDown() = station.nas.stop()

    /** From the app's start, the first camera's settings, then its [entry]. */
    private fun openSettings(entry: String): CamSettingsActivity {
        val main = station.startApp<MainActivity>()
        station.waitFor { main.findViewById<ViewGroup>(R.id.camera_list).childCount > 0 }
        main.findViewById<ViewGroup>(R.id.camera_list).getChildAt(0).performClick()
        return station.open<CamSettingsActivity>(station.started(main)).also { tap(entry) }
    }

    /** Waits until [text] is on screen, the list scrolled to it. */
    private fun shows(text: String) = station.waitFor {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun tap(text: String) {
        shows(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun back() = compose.onNodeWithContentDescription("Back").performClick()

    @Test
    fun sdCardPagesSelectsAndDeletes_eachVisitReadsItAnew() {
        openSettings("SD card")
        shows("25 files")
        // a file recorded while the list is open shifts the station's pages: a file the second page repeats is listed once
        camera.sdCardFiles += NasSdFile("VID_1_25.mp4", 50_000_000L, 1_700_000_000L + 25 * 3600)
        // the second page comes when the end of the list shows
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        shows("VID_1_00.mp4")
        shows("26 files")
        tap("Select")
        tap("VID_1_00.mp4")
        tap("VID_1_01.mp4")
        shows("2 selected")
        tap("Delete")
        compose.onNodeWithText("Delete 2 files from the SD card?").assertExists()
        tap("OK")
        shows("2 files deleted.")
        tap("OK")
        shows("24 files")
        assertEquals(24, camera.sdCardFiles.size)
        assertTrue(camera.sdCardFiles.none { it.name == "VID_1_00.mp4" || it.name == "VID_1_01.mp4" })

        // a newer file, added last on the station, heads the list
        camera.sdCardFiles += NasSdFile("VID_1_26.mp4", 50_000_000L, 1_700_000_000L + 26 * 3600)
        back()
        tap("SD card")
        shows("25 files")
        // the list may keep its place on the file it showed first: the top of the list
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.onAllNodes(hasText("VID_1_", substring = true))[0].assertTextContains("VID_1_26.mp4")
    }

    @Test
    fun sharingGrantsAndRevokesAccess() {
        val settings = openSettings("Sharing")
        shows("twostep")
        compose.onNodeWithText("admin").assertIsOn()
        compose.onNodeWithText("twostep").assertIsOff().performClick()
        station.waitFor { "twostep" in camera.viewers }
        station.waitFor { runCatching { compose.onNodeWithText("twostep").assertIsOn() }.isSuccess }
        tap("admin")
        station.waitFor { "admin" !in camera.viewers }
        tap("Learn more")
        assertEquals("https://sy.to/beecamshare", station.started(settings).dataString)
    }

    @Test
    fun recordingEditorsSaveOnDoneAndAskBeforeDroppingChanges() {
        camera.recording["continuous_type"] = "STANDARD"
        openSettings("Recording and detection")
        shows("Continuous: Standard, detection: High")
        shows("Continuous 168 h, on detection 0 h a week")
        shows("Recordings are kept until the storage is full")

        // retention: on, then the days, which are 30 while none are set
        tap("Retention")
        compose.onNodeWithText("Done").assertIsNotEnabled()
        tap("Delete recordings after a number of days")
        compose.onNodeWithText("Done").assertIsEnabled()
        tap("Keep recordings for")
        compose.onNodeWithText("30 days").assertIsSelected()
        tap("14 days")
        tap("Done")
        station.waitFor { camera.recording["retention_days"] == 14 }
        assertEquals(true, camera.recording["retention_enable"])
        station.waitFor { runCatching { compose.onNodeWithText("Done").assertIsNotEnabled() }.isSuccess }
        back()
        shows("14 days")

        // back with unsaved changes asks first; cancel keeps them, OK drops them
        tap("Recording quality")
        tap("Continuous recording")
        tap("Low")
        back()
        tap("Cancel")
        compose.onNodeWithText("Low").assertIsSelected()
        back()
        compose.onNodeWithText("Discard your changes?").assertExists()
        tap("OK")
        tap("Detection recording")
        tap("Low")
        tap("Done")
        station.waitFor { camera.recording["detection_type"] == "LOW" }
        assertEquals("STANDARD", camera.recording["continuous_type"])
    }

    @Test
    fun recordingOverviewAfterAFailedReadShowsNoSettingsAndChangesNothing_nextVisitReadsThem() {
        openSettings("Recording and detection")
        shows("Continuous 168 h, on detection 0 h a week")
        back()
        // changed on the station, which then goes out of reach before the overview's next visit reads
        camera.recording["schedule"] = "2".repeat(168)
        val saved = camera.recording.toMap()
        station.nas.unreachable = true
        tap("Recording and detection")
        station.waitFor { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "An error occurred." }
        // no settings shown, so none to change and no Done to press
        assertTrue(compose.onAllNodes(hasText("Retention")).fetchSemanticsNodes().isEmpty())
        station.nas.unreachable = false
        back()
        tap("Recording and detection")
        shows("Continuous 0 h, on detection 168 h a week")
        assertEquals(saved, camera.recording)
    }

    @Test
    fun scheduleSetsACellOnTapAndASpanOnDrag() {
        openSettings("Recording and detection")
        tap("Schedule")
        // the first visit explains the editor
        shows("Choose a mode, then tap a cell to set its hour, or drag across cells to set a span of days and hours.")
        tap("OK")
        /** The middle of the cell of [day] at [hour] on screen. */
        fun cell(day: String, hour: Int): Offset {
            fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
            val x = compose.onNodeWithText(day).fetchSemanticsNode().boundsInRoot.center.x
            return Offset(x, (top("%02d".format(hour)) + top("%02d".format(hour + 1))) / 2)
        }
        tap("Detection")
        val monday8 = cell("Mon", 8)
        compose.onRoot().performTouchInput { click(monday8) }
        tap("Off")
        val (tuesday10, wednesday12) = cell("Tue", 10) to cell("Wed", 12)
        compose.onRoot().performTouchInput { swipe(tuesday10, wednesday12, 400) }
        tap("Done")
        val expected = "1".repeat(168).toCharArray().also { schedule ->
            schedule[24 + 8] = '2'
            for (day in 2..3) for (hour in 10..12) schedule[day * 24 + hour] = '0'
        }
        station.waitFor { camera.recording["schedule"] == String(expected) }
        shows("Continuous 161 h, on detection 1 h a week")

        // "always" asks, then records around the clock; the editor explains itself only once
        tap("Schedule")
        shows("Always")
        assertTrue(compose.onAllNodes(hasText("Choose a mode", substring = true)).fetchSemanticsNodes().isEmpty())
        tap("Always")
        tap("OK")
        tap("Done")
        station.waitFor { camera.recording["schedule"] == "1".repeat(168) }
    }
}
