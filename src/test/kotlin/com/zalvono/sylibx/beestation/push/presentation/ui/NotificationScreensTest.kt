/*
 * Drives the notification settings and history screens through Compose test rules under
 * Robolectric, after a login on a local NasServer. The server's syapi maps hold settings and
 * pairings keyed by account and package name. setUp clears two static singletons by reflection, so
 * no push preferences or work environment survive from an earlier test. The settings tests seed
 * the server, launch the activity, wait for texts from string resources, and check both the screen
 * and what it sends back. The last test checks how three collectors handle a null and a wrong
 * type.
 */
package com.zalvono.sylibx.beestation.push.presentation.ui

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalvono.bee.cam.LoggedInStation
import com.zalvono.bee.cam.domain.auth.BCWorkEnvironment
import com.zalvono.dscam.R
import com.zalvono.nas.NasServer
import com.zalvono.nas.syapi
import com.zalvono.sylibx.beestation.push.data.local.preference.PushPreferences
import com.zalvono.sylibx.beestation.push.data.local.preference.PushPreferencesTokenCollector
import com.zalvono.sylibx.beestation.push.presentation.ui.history.NotificationHistoryActivity
import com.zalvono.sylibx.beestation.push.presentation.ui.history.NotificationHistoryBeeStationCollector
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Notification settings and history, opened as the app opens them after a login on the NAS stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationScreensTest {
    /**
     * An empty rule, because each test launches its own activity with ActivityScenario; the rule
     * only provides the Compose test APIs.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private lateinit var nas: NasServer

    @Before
    fun setUp() {
        // a new process: no push preferences or work environment kept in memory
        listOf(PushPreferences::class.java to "instance", BCWorkEnvironment::class.java to "environment").forEach { (c, f) ->
            c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
        // Only the station's server is kept; tearDown stops it.
        nas = LoggedInStation().nas
    }

    @After
    fun tearDown() = nas.stop()

    private fun text(id: Int) = app.getString(id)

    /**
     * Waits up to 20 seconds until at least one node shows the text.
     */
    private fun awaitText(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun settingsShowTheStationsStatePairThePhoneAndSwitchMobileNotifications() {
        val pkg = app.packageName
        // The settings other than mobile_enable, kept to compare with what the screen sends back
        // after the toggle.
        val kept = mapOf("desktop_enable" to true, "email_enable" to true, "email_provider" to "gmail", "email_recipient" to "me@example.com")
        // The key is "admin|" plus this app's package name, the same key that the assertion after
        // the toggle reads.
        nas.syapi.settings["admin|$pkg"] = kept + ("mobile_enable" to false)
        ActivityScenario.launch<NotificationSettingsActivity>(NotificationSettingsActivity.createIntent(app)).use {
            awaitText(text(R.string.push_device_not_paired))
            // the station's state read (its controls are disabled while a change is sent)
            compose.waitUntil(20_000) { runCatching { compose.onNodeWithText(text(R.string.push_pair_device)).assertIsEnabled() }.isSuccess }
            compose.onNodeWithText(text(R.string.push_mobile_notifications)).assertIsOff()

            // the button takes clicks once the station's state has been read
            compose.waitUntil(20_000) { compose.onAllNodes(isEnabled() and hasText(text(R.string.push_pair_device))).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(text(R.string.push_pair_device)).performClick()
            awaitText(text(R.string.push_device_paired))
            // paired with the token the provider handed, kept in the push preferences
            val token = runBlocking { PushPreferences.getInstance(app).providerToken.first() }
            // The pairing key joins account, package and the provider token, so exactly one
            // pairing carrying the stored token proves the pairing used it.
            assertEquals(setOf("admin|$pkg|$token"), nas.syapi.pairings.keys)
            assertEquals("1.0", nas.syapi.pairings.values.single()["app_version"]) // the manifest's versionName

            val mobile = compose.onNodeWithText(text(R.string.push_mobile_notifications))
            // The click sends a change; the wait ends once the switch shows on.
            mobile.performClick()
            compose.waitUntil(20_000) { runCatching { mobile.assertIsOn() }.isSuccess }
            // the other settings are sent back as they were
            assertEquals(kept + ("mobile_enable" to true), nas.syapi.settings["admin|$pkg"])
        }
    }

    @Test
    fun settingsShowTheErrorWhileTheStationFailsThenItsState() {
        nas.syapi.settings["admin|${app.packageName}"] = mapOf("mobile_enable" to true)
        nas.unreachable = true // HTTP 503: a failed answer without its error
        ActivityScenario.launch<NotificationSettingsActivity>(NotificationSettingsActivity.createIntent(app)).use {
            awaitText(text(R.string.error_system))
            // no state before a read has succeeded
            listOf(R.string.push_device_not_paired, R.string.push_pair_device, R.string.push_mobile_notifications).forEach {
                compose.onNodeWithText(text(it)).assertDoesNotExist()
            }
        }
        // A second launch with the server reachable shows the stored mobile_enable as on and no
        // error, so the earlier failure is not carried into a new screen.
        nas.unreachable = false
        ActivityScenario.launch<NotificationSettingsActivity>(NotificationSettingsActivity.createIntent(app)).use {
            val mobile = compose.onNodeWithText(text(R.string.push_mobile_notifications))
            compose.waitUntil(20_000) { runCatching { mobile.assertIsOn() }.isSuccess }
            compose.onNodeWithText(text(R.string.error_system)).assertDoesNotExist()
        }
    }

    @Test
    fun historyShowsTheCurrentStation() {
        ActivityScenario.launch<NotificationHistoryActivity>(NotificationHistoryActivity.createIntent(app)).use {
            // The history header is push_history_station formatted with the server address and the
            // account "admin".
            awaitText(app.getString(R.string.push_history_station, nas.address, "admin"))
        }
    }

    @Test
    fun collectorsPassNullOnAndRefuseAnotherType() = runBlocking {
        // Every value the collectors pass on is appended to got, null included.
        val got = mutableListOf<Any?>()
        val sink = FlowCollector<Any?> { got += it }
        // A default history ViewModelState and empty preferences each pass on null, giving two
        // nulls.
        NotificationHistoryBeeStationCollector<Any>(sink).emit(com.zalvono.sylibx.beestation.push.presentation.ui.history.ViewModelState())
        PushPreferencesTokenCollector<Any>(sink).emit(androidx.datastore.preferences.core.emptyPreferences())
        assertEquals(listOf(null, null), got)
        // Each collector given a UI state it does not take throws ClassCastException; emit
        // suspends, so it runs inside runBlocking within assertThrows.
        listOf(NotificationStateCollector<Any>(sink), NotificationHistoryBeeStationCollector(sink), PushPreferencesTokenCollector(sink)).forEach {
            assertThrows(ClassCastException::class.java) { runBlocking { it.emit(ViewModelState().toUiState()) } }
        }
    }
}
