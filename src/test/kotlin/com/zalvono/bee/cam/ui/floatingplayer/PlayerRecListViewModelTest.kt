package com.zalvono.bee.cam.ui.floatingplayer

import androidx.lifecycle.viewmodel.CreationExtras
import com.zalvono.bee.cam.ui.component.filters.model.DateInterval
import com.zalvono.dscam.cameraedit.InstantSearchController
import com.zalvono.dscam.models.FloatingPlayerManager
import com.zalvono.dscam.utils.PrefUtils
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the recording list's filters: the type sheet's tutorial and chooser, the date intervals. */
@RunWith(RobolectricTestRunner::class)
class PlayerRecListViewModelTest {
    private val controller = InstantSearchController.getInstance()

    @Before
    fun setUp() {
        // no floating player on screen, as in a new process
        FloatingPlayerManager.getFloatingPlayer()?.let(FloatingPlayerManager::detach)
        controller.showInstantSearchTutorial(false)
        controller.chooseInstantSearchType(false)
    }

    /** Tutorial shown, chooser open, tutorial still to be seen. */
    private fun state() = Triple(controller.showInstantSearchTutorial.value, controller.chooseInstantSearchType.value, PrefUtils.needShowInstantSearchTutorial())

    @Test
    fun typeSheetShowsTheTutorialUntilItIsSeenThenTheChooser() {
        val viewModel = PlayerRecListViewModel.FACTORY.create(PlayerRecListViewModel::class.java, CreationExtras.Empty)
        val steps = listOf(true, false, true, false).map { show -> viewModel.showTypeBottomSheet(show).let { state() } }
        // opening shows the tutorial; closing it counts as seen; from then on the chooser opens and closes
        assertEquals(listOf(Triple(true, false, true), Triple(false, false, false), Triple(false, true, false), Triple(false, false, false)), steps)

        // seen through its button, the tutorial opens the chooser of the floating player, and of none when none is on screen
        PrefUtils.setNeedShowInstantSearchTutorial(true)
        viewModel.showTypeBottomSheet(true)
        viewModel.instantSearchTutorialShown()
        assertEquals(Triple(false, false, false), state())
    }

    @Test
    fun presetIntervalsAreFoundByTheirRangeAsOfNow() {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now()
        assertEquals(today.atStartOfDay(zone).toInstant().toEpochMilli()..today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1, DateInterval.TODAY.toRange())
        assertEquals(today.minusDays(6).atStartOfDay(zone).toInstant().toEpochMilli(), DateInterval.LAST_7_DAYS.toRange()!!.first)
        val presets = DateInterval.entries - DateInterval.CUSTOM
        assertEquals(presets, presets.map { DateInterval.getToDateInterval(it.toRange()!!) })
        val month = DateInterval.LAST_30_DAYS.toRange()!!
        assertNull(DateInterval.getToDateInterval(month.first + 1..month.last))
        assertNull(DateInterval.CUSTOM.toRange())
    }
}
