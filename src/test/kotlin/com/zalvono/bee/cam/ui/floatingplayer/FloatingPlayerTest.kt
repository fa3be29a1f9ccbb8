/*
 * Drives the floating player's recording list end to end under Robolectric, against the station
 * that LoggedInStation runs. Each test starts MainActivity and opens FloatingPlayerActivity,
 * either from a camera row or through FloatingPlayerManager. It then checks which of camera 1's
 * recordings the Compose list shows as filters, more-menu actions and downloads change the
 * station's recordings. The helpers waitShown and click poll through station.waitFor before
 * touching nodes, so nothing is clicked before it is composed. Tests edit the shared recordings
 * list before opening the player, and tearDown stops the nas after each test.
 */
package com.zalvono.bee.cam.ui.floatingplayer

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import com.zalvono.bee.cam.LoggedInStation
import com.zalvono.bee.cam.download.DownloadManager
import com.zalvono.bee.cam.download.DownloadService
import com.zalvono.dscam.R
import com.zalvono.dscam.activities.MainActivity
import com.zalvono.dscam.cameraedit.InstantSearchController
import com.zalvono.dscam.databinding.ItemCameraBinding
import com.zalvono.dscam.models.FloatingPlayerManager
import com.zalvono.nas.NasRecording
import com.zalvono.nas.station
import java.io.File
import java.text.DateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** A camera's recordings in the floating player, opened from the main page, on the NAS stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class FloatingPlayerTest {
    /**
     * An empty rule starts no activity of its own; it finds the Compose content of activities the
     * test starts, here the player.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * A new LoggedInStation for each test instance, so recordings changed in one test do not reach
     * the next.
     */
    private val station = LoggedInStation()
    /**
     * A getter, so each read sees the station's current list, including recordings added or
     * deleted during the test.
     */
    private val recordings get() = station.nas.station.recordings

    /**
     * Clears both flags on the shared singleton, so neither the tutorial nor the chooser is
     * already open when a test starts.
     */
    @Before
    fun setUp() = InstantSearchController.getInstance().run { showInstantSearchTutorial(false); chooseInstantSearchType(false) }

    @After
    fun tearDown() = station.nas.stop()

    /**
     * first throws NoSuchElementException if no recording has this id.
     */
    private fun timeOf(id: Int) = timeOf(recordings.first { it.id == id })

    /**
     * start is in seconds, so times 1000 gives Date its milliseconds. For example, 1_700_000_000
     * becomes Date(1_700_000_000_000), formatted as a medium date and short time in the default
     * locale, which is the text the rows are matched by.
     */
    private fun timeOf(recording: NasRecording) = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        .format(Date(recording.start * 1000))

    /** Waits until the list shows just the recordings [ids] of the camera. */
    private fun waitShown(vararg ids: Int) = station.waitFor {
        // one look at the list: the stand-in may delete a recording meanwhile
        recordings.filter { it.cameraId == 1 }.sortedBy { it.id }
            .filter { compose.onAllNodes(hasText(timeOf(it)) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }.map { it.id } == ids.toList()
    }

    /**
     * Waits for at least one match, then idles. onNode needs exactly one match, so a text shown
     * twice fails here.
     */
    private fun click(text: String, matcher: SemanticsMatcher = hasText(text)) {
        station.waitFor { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        compose.onNode(matcher).performClick()
    }

    /** Clicks the filter chip [text]. */
    private fun chip(text: String) = click(text, hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))

    /**
     * Opens the player the way a user would: through the recordings button of the first camera row
     * on the main page.
     */
    private fun openPlayer(): FloatingPlayerActivity {
        val main = station.startApp<MainActivity>()
        // The list fills only after the station answers; four rows means every camera has been
        // listed.
        station.waitFor { main.findViewById<ViewGroup>(R.id.camera_list).childCount == 4 }
        ItemCameraBinding.bind(main.findViewById<ViewGroup>(R.id.camera_list).getChildAt(0)).cameraRecordings.performClick()
        // The intent MainActivity last started is handed to station.open, which brings up the
        // player.
        return station.open(station.started(main))
    }

    @Test
    fun recordingsOpenFromTheMainPageAndFilterByTypeAndDate() {
        // Adds recording 199 for camera 1, typed "pets", 20 days before recording 100 (20 * 86_400
        // = 1_728_000 s). That puts it outside "Last 7 days" and inside "Last 30 days", and it is
        // the only recording on the custom day below.
        recordings += NasRecording(199, 1, recordings.first { it.id == 100 }.start - 20 * 86_400L, "pets")
        val player = openPlayer()
        waitShown(100, 101, 102, 199)
        click(timeOf(101))
        // Once 101 is chosen to play, its time appears in a second node besides its row.
        station.waitFor { compose.onAllNodes(hasText(timeOf(101))).fetchSemanticsNodes().size == 2 }

        // the type chip: the tutorial the first time, then the chooser
        chip("Search")
        // The tutorial's OK leads on to the chooser, whose options are clicked next.
        click("OK")
        click("Find recordings with pets")
        waitShown(101, 199)
        // The chip now carries the chosen type's label, so it is found by "Pets" and later
        // "People".
        chip("Pets")
        click("Find recordings with people")
        waitShown(100)
        chip("People")
        click("Find recordings with pets")
        waitShown(101, 199)

        chip("Date")
        click("Last 7 days")
        // The type and date filters combine: 199 is 20 days old and falls outside the window, and
        // 100 is not a pets recording.
        waitShown(101)
        chip("Date")
        click("Last 30 days")
        waitShown(101, 199)
        // a custom range, typed into the range picker: the day of the older one only
        chip("Date")
        click("Custom")
        compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        // The text input takes the digits only, month, day and year. The same day is typed as
        // start and end, so the range covers that day alone.
        val day = LocalDate.now().minusDays(20).format(DateTimeFormatter.ofPattern("MMddyyyy"))
        compose.onNode(hasSetTextAction() and hasText("Start date")).performTextReplacement(day)
        compose.onNode(hasSetTextAction() and hasText("End date")).performTextReplacement(day)
        click("OK")
        waitShown(199)

        // Clears both the type and the date filter, so all four recordings return.
        click("Clear all")
        waitShown(100, 101, 102, 199)

        // a recording's more-menu: share, download, delete
        assertEquals(listOf("Share", "Download", "Delete"), moreMenu(player, 0).menu.children.map { it.title.toString() }.toList())
        choose(player, 0, "Share")
        // Share starts a chooser whose EXTRA_INTENT is the send intent. The recording is copied to
        // cacheDir/shared and passed as a file-provider URI.
        val send = station.started(player).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content://com.zalvono.dscam.fileprovider/shared/recording_100.mp4", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        assertEquals("recording 100", File(player.cacheDir, "shared/recording_100.mp4").readText())
        // Row 2 from the top is recording 102 in the unfiltered list.
        choose(player, 2, "Delete")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitShown(100, 101, 199)
        assertTrue(recordings.none { it.id == 102 })
    }

    /** Opens the more-menu of the list's row [row]. */
    private fun moreMenu(player: FloatingPlayerActivity, row: Int): PopupMenu {
        // Collects every view whose content description is "More", one for each row's more button.
        val buttons = ArrayList<View>().also { player.window.decorView.findViewsWithText(it, "More", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        // Sorts by on-screen y, so row counts from the top whatever order the view tree holds the
        // buttons in.
        buttons.sortedBy { IntArray(2).also(it::getLocationOnScreen)[1] }[row].performClick()
        // The popup that the click just opened.
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    private fun choose(player: FloatingPlayerActivity, row: Int, option: String) {
        val menu = moreMenu(player, row)
        // Calls the menu's listener directly with the item titled option; first throws if there is
        // no such item.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.children.first { it.title == option })
    }

    @Test
    fun downloadOfTwoRecordingsRunsTheServiceToTheMixedResult() {
        // Resets the shared download singleton, so jobs from earlier tests don't count toward the
        // result.
        DownloadManager.getInstance().reset()
        // Recording 101 has no file, so both its playback and its download fail.
        recordings.first { it.id == 101 }.file = null
        val main = station.startApp<MainActivity>()
        // Opens the player for camera 1 directly, without going through a row of the main page.
        FloatingPlayerManager.open(main, 1)
        val player = station.open<FloatingPlayerActivity>(station.started(main))
        waitShown(100, 101, 102)
        // the missing one does not play: the player shows its error
        click(timeOf(101))
        station.waitFor { compose.onAllNodes(hasText("An error occurred.")).fetchSemanticsNodes().isNotEmpty() }
        // Rows 0 and 1 are recordings 100 and 101.
        choose(player, 0, "Download")
        choose(player, 1, "Download")

        // the system starts the service (Robolectric leaves that to the test): in the foreground with its progress
        val service = Robolectric.buildService(DownloadService::class.java, shadowOf(player).nextStartedService).create()
        val progress = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Downloading…", progress.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals("Cancel", progress.actions.single().title)
        // Each startCommand gets the next queued intent, with start ids 1 and 2, one for each
        // download.
        service.startCommand(0, 1).withIntent(shadowOf(player).nextStartedService).startCommand(0, 2)
        val notifications = shadowOf(player.getSystemService(NotificationManager::class.java))
        // The result notification's id is the hash code of "download_result". The wait ends only
        // once the service has also stopped itself.
        station.waitFor { shadowOf(service.get()).isStoppedBySelf && notifications.getNotification("download_result".hashCode()) != null }
        val result = notifications.getNotification("download_result".hashCode())
        // Recording 100 succeeds and 101 fails, hence one of each.
        assertEquals("1 file downloaded, 1 failed", result.extras.getCharSequence(Notification.EXTRA_TEXT))
        val downloads = player.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        assertEquals("recording 100", File(downloads, "recording_100.mp4").readText())
        assertFalse(File(downloads, "recording_101.mp4").exists())
        // Destroys the service, which the test created itself.
        service.destroy()
    }
}
