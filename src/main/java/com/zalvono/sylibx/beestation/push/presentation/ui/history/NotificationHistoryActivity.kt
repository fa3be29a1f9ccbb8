/*
 * Shows which station and account the notification history belongs to; the Compose content
 * collects the view model's beeStation while the activity is visible and shows nothing while it is
 * null.
 */
package com.zalvono.sylibx.beestation.push.presentation.ui.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalvono.dscam.R

/** The notification history of the current station. */
class NotificationHistoryActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, NotificationHistoryActivity::class.java)
    }

    /**
     * viewModels keeps one instance across configuration changes, so the station is not loaded
     * again on rotation.
     */
    private val viewModel: NotificationHistoryViewModel by viewModels { NotificationHistoryViewModel.FACTORY }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.push_notification_history)
        setContent {
            MaterialTheme {
                val beeStation by viewModel.beeStation.collectAsStateWithLifecycle()
                // The string is formatted with the address as typed at login first and the account
                // second.
                beeStation?.let { Text(stringResource(R.string.push_history_station, it.address, it.account), Modifier.padding(16.dp)) }
            }
        }
    }
}
