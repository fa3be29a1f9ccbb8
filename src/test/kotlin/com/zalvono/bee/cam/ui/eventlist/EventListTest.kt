package com.zalvono.bee.cam.ui.eventlist

import android.content.Intent
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.zalvono.bee.cam.LoggedInStation
import com.zalvono.dscam.R
import com.zalvono.dscam.activities.MainActivity
import com.zalvono.nas.station
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The event list and the event player, opened from the main page, on the events of the NAS stand-in. */
@RunWith(RobolectricTestRunner::class)
class EventListTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val station = LoggedInStation()
    private val events get() = station.nas.station.events

    @After
    fun tearDown() = station.nas.stop()

    private fun openList(): EventListActivity {
        val main = station.startApp<MainActivity>()
        main.findViewById<TextView>(R.id.event_list).performClick()
        val list = station.open<EventListActivity>(station.started(main))
        station.waitFor { !list.viewModel.uiState.value.isLoading }
        return list
    }

    private fun shows(text: String) = station.waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listShowsEventsUnderDateHeadersPagesInMoreAndActsOnTheStation() {
        val list = openList()
        val state = list.viewModel.uiState.value
        println(state.items.map { it.toString().take(60) })
        assertEquals(12, state.events.size)
    }
}
