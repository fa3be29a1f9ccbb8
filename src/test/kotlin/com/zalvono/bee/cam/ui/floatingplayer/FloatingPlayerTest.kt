package com.zalvono.bee.cam.ui.floatingplayer

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvono.bee.cam.LoggedInStation
import com.zalvono.dscam.R
import com.zalvono.dscam.activities.MainActivity
import com.zalvono.dscam.cameraedit.InstantSearchController
import com.zalvono.dscam.databinding.ItemCameraBinding
import com.zalvono.nas.NasRecording
import com.zalvono.nas.station
import java.text.DateFormat
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** A camera's recordings in the floating player, opened from the main page, on the NAS stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class FloatingPlayerTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val station = LoggedInStation()
    private val recordings get() = station.nas.station.recordings

    @Before
    fun setUp() = InstantSearchController.getInstance().run { showInstantSearchTutorial(false); chooseInstantSearchType(false) }

    @After
    fun tearDown() = station.nas.stop()

    private fun timeOf(id: Int) = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        .format(Date(recordings.first { it.id == id }.start * 1000))

    /** Waits until the list shows just the recordings [ids] of the camera. */
    private fun waitShown(vararg ids: Int) = station.waitFor {
        recordings.filter { it.cameraId == 1 }.map { it.id }.sorted()
            .filter { compose.onAllNodes(hasText(timeOf(it)) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() } == ids.toList()
    }

    private fun click(text: String, matcher: SemanticsMatcher = hasText(text)) {
        station.waitFor { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        compose.onNode(matcher).performClick()
    }

    /** Clicks the filter chip [text]. */
    private fun chip(text: String) = click(text, hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))

    private fun openPlayer(): FloatingPlayerActivity {
        val main = station.startApp<MainActivity>()
        station.waitFor { main.findViewById<ViewGroup>(R.id.camera_list).childCount == 4 }
        ItemCameraBinding.bind(main.findViewById<ViewGroup>(R.id.camera_list).getChildAt(0)).cameraRecordings.performClick()
        return station.open(station.started(main))
    }

    @Test
    fun recordingsOpenFromTheMainPageAndFilterByTypeAndDate() {
        recordings += NasRecording(199, 1, recordings.first { it.id == 100 }.start - 20 * 86_400L, "pets")
        val player = openPlayer()
        waitShown(100, 101, 102, 199)
        click(timeOf(101))
        station.waitFor { compose.onAllNodes(hasText(timeOf(101))).fetchSemanticsNodes().size == 2 }

        // the type chip: the tutorial the first time, then the chooser
        chip("Search")
        click("OK")
        click("Find recordings with pets")
        waitShown(101, 199)
        chip("Pets")
        click("Find recordings with people")
        waitShown(100)
        chip("People")
        click("Find recordings with pets")
        waitShown(101, 199)

        chip("Date")
        click("Last 7 days")
        waitShown(101)
        chip("Date")
        click("Last 30 days")
        waitShown(101, 199)

        click("Clear all")
        waitShown(100, 101, 102, 199)
    }
}
