/*
 * Checks the debug settings screen by building DebugSettingActivity under Robolectric and finding
 * its single DebugSettingFragment. The force-disable WebSocket switch is toggled by clicking its
 * row; the activity is then rebuilt to check that the switch reads back the flag stored through
 * DebugUtility. clickRow, a top-level helper, searches the view tree for the title and clicks the
 * RecyclerView row that holds it, then drains the main looper.
 */
package com.zalvono.dscam.activities

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import androidx.test.core.app.ApplicationProvider
import com.zalvono.dscam.debug.DebugPreferenceHelper
import com.zalvono.dscam.debug.DebugUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DebugSettingFragmentTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun debugSettingsOpenAndTheWebSocketSwitchKeepsItsValue() {
        val first = open()
        assertEquals(
            DebugPreferenceHelper.IGNORE_STATION_COMPATIBILITY_VISIBLE,
            first.fragment.findPreference<Preference>("debug_ignore_station_compatibility")!!.isVisible,
        )
        // The switch starts unchecked, so the stored flag is expected to be false at the start.
        assertFalse(first.webSocketSwitch.isChecked)

        // Clicking the row, rather than setting isChecked, runs the preference's own click
        // handling, which stores the value.
        clickRow(first.activity, context.getString(com.zalvono.dscam.R.string.debug_force_disable_websocket))
        assertTrue(first.webSocketSwitch.isChecked)
        // The first activity is destroyed before the second is built, so only one fragment
        // instance is alive.
        first.controller.pause().stop().destroy()

        val again = open() // the switch is seeded from the stored flag, not from the screen's own state
        assertTrue(again.webSocketSwitch.isChecked && DebugUtility.isForceDisableWebSocket())
    }

    private class Opened(val controller: org.robolectric.android.controller.ActivityController<DebugSettingActivity>) {
        val activity: DebugSettingActivity = controller.get()
        /**
         * single() throws unless the activity holds exactly one fragment.
         */
        val fragment = activity.supportFragmentManager.fragments.single() as DebugSettingFragment
        val webSocketSwitch = fragment.findPreference<SwitchPreference>("debug_force_disable_websocket")!!
    }

    private fun open(): Opened {
        // setup runs create, start, resume and visible. The idle then runs pending main-looper
        // tasks before the fragment is looked up.
        val controller = Robolectric.buildActivity(DebugSettingActivity::class.java, DebugSettingActivity.createIntent(context)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return Opened(controller)
    }
}

/** Clicks the row of the preference list that shows this title, as a finger would. */
fun clickRow(activity: android.app.Activity, title: String) {
    // Depth-first search for the first TextView whose text equals title exactly.
    fun find(view: View): View? = when {
        view is android.widget.TextView && view.text == title -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    var row = find(activity.window.decorView)!!
    // Climbs to the direct child of the RecyclerView, the row itself, which takes the click. A
    // cast fails if no RecyclerView is above the text.
    while (row.parent !is androidx.recyclerview.widget.RecyclerView) row = row.parent as View
    row.performClick()
    // Runs the work the click posted before the caller checks the result.
    shadowOf(Looper.getMainLooper()).idle()
}
