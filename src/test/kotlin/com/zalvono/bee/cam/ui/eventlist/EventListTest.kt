/*
 * Checks the event list and its player end to end: LoggedInStation provides a NasServer and a
 * logged-in app, and openList goes from the main page to EventListActivity. The tests act on the
 * Compose UI, then compare the view model's uiState with values computed from the server's own
 * event list. until joins compose.waitForIdle with station.waitFor, so both the screen's frames
 * and the server's replies can move on. openList must run before state is read, since state reads
 * list.
 */
package com.zalvono.bee.cam.ui.eventlist

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.text.format.DateUtils
import android.widget.TextView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.zalvono.bee.cam.LoggedInStation
import com.zalvono.bee.cam.download.DownloadManager
import com.zalvono.bee.cam.download.DownloadService
import com.zalvono.bee.cam.ui.event.model.Event
import com.zalvono.dscam.R
import com.zalvono.dscam.activities.MainActivity
import com.zalvono.nas.NasEvent
import com.zalvono.nas.station
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The event list and the event player, opened from the main page, on the events of the NAS stand-in. */
@RunWith(RobolectricTestRunner::class)
class EventListTest {
    /**
     * The rule launches nothing; it attaches to the Compose content of the activities the station
     * opens.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val station = LoggedInStation()
    /**
     * A getter over the server's live list, so changes made by the app or by a test (+=) show up
     * on every read.
     */
    private val events get() = station.nas.station.events
    private lateinit var list: EventListActivity
    /**
     * Read again on every access, so a value from an earlier line can be stale after any action.
     */
    private val state get() = list.viewModel.uiState.value

    @After
    fun tearDown() = station.nas.stop()

    /**
     * The list is built from the intent that the main page started when the event_list view was
     * clicked.
     */
    private fun openList() {
        val main = station.startApp<MainActivity>()
        main.findViewById<TextView>(R.id.event_list).performClick()
        list = station.open(station.started(main))
        loaded()
    }

    /** Waits for [condition], the screen's frames running meanwhile. */
    private fun until(condition: () -> Boolean) = station.waitFor { compose.waitForIdle(); condition() }

    private fun loaded() = until { !state.isLoading }

    private fun shows(text: String) = until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNodeWithText needs exactly one node with that text, so this is for texts that appear once.
     */
    private fun click(text: String) = shows(text).also { compose.onNodeWithText(text).performClick() }

    /**
     * Matches only checkbox-role nodes, so a chip is told apart from the same text elsewhere, such
     * as in an open sheet.
     */
    private fun chip(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))

    /** The choice [text] of the open sheet (the last of the clickable nodes with that text). */
    private fun choose(text: String) {
        shows(text)
        // The sheet's node comes last among the matches; with two nodes, index 1 is clicked.
        compose.onAllNodes(hasText(text) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    /**
     * Event cards are the clickable nodes whose text contains a colon, that is, a time.
     */
    private fun cards() = compose.onAllNodes(hasClickAction() and hasText(":", substring = true))

    /**
     * Both id and type are matched because one id can appear with two types, as the player test
     * shows.
     */
    private fun stationEvent(e: Event) = events.first { it.id == e.id && it.type == e.type.name }

    /**
     * Days are taken in the device's zone, the same zone the headers use.
     */
    private fun day(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

    @Test
    fun listShowsEventsUnderDateHeadersPagesInMoreAndActsOnTheStation() {
        openList()
        // item kinds: newest first, a header before each day's events, loading-more last while the station has more
        assertEquals(events.sortedByDescending { it.time }.take(12).map { it.id to it.type }, state.events.map { it.id to it.type.name })
        val items = state.items
        items.forEachIndexed { i, item ->
            if (item is EventListUiState.Item.Event) {
                // Every event must fall on the day of the nearest header above it.
                val header = items.subList(0, i).last { it is EventListUiState.Item.DateHeader } as EventListUiState.Item.DateHeader
                assertEquals(header.date, day(item.event.time))
            }
        }
        assertEquals(state.events.map { day(it.time) }.distinct(), items.filterIsInstance<EventListUiState.Item.DateHeader>().map { it.date })
        assertEquals(EventListUiState.Item.LoadingMore, items.last())
        val firstDay = items[0] as EventListUiState.Item.DateHeader
        // The first header's text must be shown as dateText formats that day.
        shows(dateText(list, firstDay.date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()))

        // favourite and unfavourite the newest event, then delete it
        val newest = state.events[0]
        compose.onAllNodes(hasContentDescription("Add to favourites"))[0].performClick()
        until { stationEvent(newest).favorite && compose.onAllNodes(hasContentDescription("Remove from favourites")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Remove from favourites").performClick()
        until { !stationEvent(newest).favorite && state.events[0].isFavorite.not() }
        compose.onAllNodes(hasContentDescription("More"))[0].performClick()
        click("Share")
        // Share starts a chooser, so the share intent is read from its EXTRA_INTENT.
        val share = station.started(list).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(newest.cameraName))
        // the download queue saves the event's video in the app's Downloads folder
        DownloadManager.getInstance().reset()
        compose.onAllNodes(hasContentDescription("More"))[0].performClick()
        click("Download")
        // The service is built from the intent the list started, then started with flags 0 and
        // start id 1.
        val service = Robolectric.buildService(DownloadService::class.java, shadowOf(list).nextStartedService).create().startCommand(0, 1)
        // For type PETS and id 7, the file is event_pets_7.mp4.
        val video = File(list.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "event_${newest.type.name.lowercase()}_${newest.id}.mp4")
        station.waitFor { shadowOf(service.get()).isStoppedBySelf }
        // The server serves 1000 bytes per second of the event, so a 12 s event gives a 12000-byte
        // file.
        assertEquals(stationEvent(newest).seconds * 1000L, video.length())
        service.destroy()
        compose.onAllNodes(hasContentDescription("More"))[0].performClick()
        click("Delete")
        until { state.events.none { it.id == newest.id && it.type == newest.type } }
        assertTrue(events.none { it.id == newest.id && it.type == newest.type.name })

        // the end of the grid brings the next pages, until the station has no more
        while (state.hasMore) {
            val size = state.events.size
            compose.onAllNodes(hasScrollToIndexAction())[1].performScrollToIndex(state.items.lastIndex)
            until { state.events.size > size }
        }
        assertEquals(events.size, state.events.size)
        // a date header sticks at the top of the scrolled grid
        val top = compose.onAllNodes(hasScrollToIndexAction())[1].fetchSemanticsNode().boundsInRoot.top
        // A header counts as stuck when its text node crosses the grid's top edge, at most 16 px
        // below it.
        assertTrue(state.items.filterIsInstance<EventListUiState.Item.DateHeader>().any { header ->
            val text = dateText(list, header.date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
            compose.onAllNodes(hasText(text)).fetchSemanticsNodes().any { it.boundsInRoot.top < top + 16 && it.boundsInRoot.bottom > top }
        })
        // Once nothing more can be loaded, the loading item is gone and the list ends with an
        // event.
        assertTrue(state.items.last() is EventListUiState.Item.Event)
    }

    @Test
    fun filtersByCameraDateAndTypeAndClearsThem() {
        // an event of now, in the month the date picker shows first at any time of the month
        events += NasEvent(99, "PETS", System.currentTimeMillis() / 1000, 2)
        openList()
        listOf("Camera", "Date", "Type").forEach { chip(it).assertIsNotSelected() }
        assertTrue(compose.onAllNodes(hasText("Clear")).fetchSemanticsNodes().isEmpty())

        chip("Camera").performClick()
        choose("Living room")
        loaded()
        chip("Living room").assertIsSelected()
        chip("Date").assertIsNotSelected()
        compose.onNodeWithText("Clear").assertExists()
        // The camera filter keeps every event of camera 2, across pages.
        assertEquals(events.filter { it.cameraId == 2 }.size, state.events.size)

        chip("Type").performClick()
        choose("Pets")
        loaded()
        chip("Pets").assertIsSelected()
        assertEquals(events.filter { it.cameraId == 2 && it.type == "PETS" }.sortedByDescending { it.time }.map { it.id }, state.events.map { it.id })

        // The newest event of camera 2, in milliseconds, picks the day to tap in the date picker.
        val latest = events.filter { it.cameraId == 2 }.maxOf { it.time } * 1000
        chip("Date").performClick()
        // The text before the first ", " is dropped, and the rest is matched as a clickable day
        // cell.
        compose.onNode(hasText(dateText(list, latest).substringAfter(", "), substring = true) and hasClickAction()).performClick()
        click("OK")
        loaded()
        // The date chip shows the chosen date with its year.
        chip(DateUtils.formatDateTime(list, latest, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)).assertIsSelected()
        val expected = events.filter { it.cameraId == 2 && it.type == "PETS" && day(it.time * 1000) == day(latest) }
        assertEquals(expected.sortedByDescending { it.time }.map { it.id }, state.events.map { it.id })

        click("Clear")
        loaded()
        listOf("Camera", "Date", "Type").forEach { chip(it).assertIsNotSelected() }
        // Clearing returns to an unfiltered first page of 12 events.
        assertEquals(12, state.events.size)
    }

    @Test
    fun eventOpensInThePlayerWithItsTopBar_backHighlightsIt_lastEventIsCaughtUp() {
        openList()
        val first = state.events[0]
        // the second card has the first one's id, with another type
        assertEquals(first.id, state.events[1].id)
        cards()[0].performClick()
        shows(first.cameraName)
        // A time starting with "00:" shows that the player has loaded the stream.
        until { compose.onAllNodes(hasText("00:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(list.getString(first.type.title)).assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        loaded()
        // highlighted: the event last played, only it
        until { compose.onAllNodes(isSelected()).fetchSemanticsNodes().size == 1 }
        cards()[0].assertIsSelected()
        cards()[1].assertIsNotSelected()

        // Only camera 1 is shown, so the whole list fits in one page and hasMore is false.
        list.viewModel.filterByCamera(1)
        loaded()
        assertFalse(state.hasMore)
        val last = state.events.last()
        compose.onAllNodes(hasScrollToIndexAction())[1].performScrollToIndex(state.items.lastIndex)
        cards().let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        until { state.playing?.id == last.id && compose.onAllNodes(hasText("00:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Moving the clock by the event's length lets playback end, which shows "Back to the
        // list".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(stationEvent(last).seconds.toLong()))
        click("Back to the list")
        // Leaving the player sets the last event as the scroll target.
        until { state.playing == null && state.scrollTarget?.id == last.id }
    }

    @Test
    fun streamErrorShowsTheErrorAndRetryPlays() {
        openList()
        // While the server is unreachable, opening a card must show the error text.
        station.nas.unreachable = true
        cards()[0].performClick()
        shows("The video could not be played.")
        station.nas.unreachable = false
        click("Retry")
        until { compose.onAllNodes(hasText("The video could not be played.")).fetchSemanticsNodes().isEmpty() }
        // The event's length shown as elapsed time, 75 s as "01:15", proves that the retry played
        // the video.
        shows(DateUtils.formatElapsedTime(stationEvent(state.events[0]).seconds.toLong()))
    }
}
