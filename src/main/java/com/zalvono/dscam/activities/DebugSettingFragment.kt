/*
 * Builds the debug settings screen from an XML preference resource and binds three entries to
 * debug state. One entry's visibility follows a debug flag. The WebSocket switch reads and writes
 * a DebugUtility setting. The QuickConnect status switch starts or stops QcStatusManager
 * monitoring. Each change listener returns true, so the switch keeps the new value.
 */
package com.zalvono.dscam.activities

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.zalvono.dscam.R
import com.zalvono.dscam.debug.DebugPreferenceHelper
import com.zalvono.dscam.debug.DebugUtility
import com.zalvono.dscam.net.WebAPI
import com.zalvono.svslib.core.define.TagName
import com.zalvono.sylibx.beestation.qc.status.QcStatusManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DebugSettingFragment : PreferenceFragmentCompat(), TagName {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_debug_settings)
        // When the flag is false, the entry stays in the resource but is hidden; if the key is
        // absent, findPreference returns null and the block is skipped.
        findPreference<Preference>("debug_ignore_station_compatibility")?.apply {
            isVisible = DebugPreferenceHelper.IGNORE_STATION_COMPATIBILITY_VISIBLE
        }

        findPreference<SwitchPreference>("debug_force_disable_websocket")?.apply {
            // Seeds the switch from DebugUtility so it shows the setting in effect when the screen
            // opens.
            isChecked = DebugUtility.isForceDisableWebSocket()
            setOnPreferenceChangeListener { _, newValue ->
                (newValue as? Boolean)?.let {
                    DebugUtility.setForceDisableWebSocket(it)
                }
                return@setOnPreferenceChangeListener true
            }
        }

        findPreference<SwitchPreference>("debug_quickconnect_status")?.apply {
            setOnPreferenceChangeListener { _, newValue ->
                (newValue as? Boolean)?.let {
                    // A non-Boolean value is ignored, but the listener below still accepts the
                    // change.
                    if (it) {
                        startMonitoringQuickConnectStatus()
                    } else {
                        stopMonitoringQuickConnectStatus()
                    }
                }
                return@setOnPreferenceChangeListener true
            }
        }
    }

    private fun startMonitoringQuickConnectStatus() {
        // Resolve the server URL off the main thread, then start monitoring on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            // If there is no server URL, or it cannot be converted, monitoring is never started
            // even though the switch stays on.
            WebAPI.getInstance().httpUrl?.toUrl()?.let { url ->
                lifecycleScope.launch(Dispatchers.Main) {
                    // Monitoring is started before the server info is supplied, and both calls run
                    // on the main thread.
                    QcStatusManager.getInstance().startMonitoring()
                    QcStatusManager.getInstance().updateServerInfo(url)
                }
            }
        }
    }

    private fun stopMonitoringQuickConnectStatus() {
        QcStatusManager.getInstance().stopMonitoring()
    }
}
