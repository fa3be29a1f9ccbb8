/*
 * Hosts a stateless Compose screen fed by NotificationViewModel: the activity collects uiState and
 * passes the pair and switch actions down as callbacks. Nothing on screen changes by itself, so
 * every tap shows its effect only once the view model emits a new state.
 */
package com.zalvono.sylibx.beestation.push.presentation.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalvono.dscam.R

/** The station's notification settings for this phone: its pairing, and the mobile notifications switch. */
class NotificationSettingsActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, NotificationSettingsActivity::class.java)
    }

    /**
     * The factory builds the view model from the application context, so it survives rotation
     * without holding this activity.
     */
    private val viewModel: NotificationViewModel by viewModels { NotificationViewModel.FACTORY }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.push_notification_settings)
        setContent {
            MaterialTheme {
                // Collection stops while the activity is in the background, which lets the view
                // model's WhileSubscribed sharing stop after its grace period.
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                NotificationSettingsScreen(uiState, onPair = viewModel::pair, onMobileEnabledChange = viewModel::setMobileEnabled)
            }
        }
    }
}

@Composable
internal fun NotificationSettingsScreen(uiState: NotificationUiState, onPair: () -> Unit, onMobileEnabledChange: (Boolean) -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Pairing and the switch stay hidden until a read from the station succeeded, so defaults
        // such as isPaired false are never shown as real state.
        if (uiState.isRead) {
            Text(stringResource(if (uiState.isPaired) R.string.push_device_paired else R.string.push_device_not_paired))
            if (!uiState.isPaired) {
                Button(onClick = onPair, enabled = !uiState.isLoading) { Text(stringResource(R.string.push_pair_device)) }
            }
            // The whole row is toggleable, so tapping the label also flips it; the Switch gets
            // onCheckedChange null so the row is the single click target and accessibility role.
            Row(
                Modifier.fillMaxWidth().toggleable(uiState.isMobileEnabled, enabled = !uiState.isLoading, role = Role.Switch, onValueChange = onMobileEnabledChange),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.push_mobile_notifications), Modifier.weight(1f))
                Switch(checked = uiState.isMobileEnabled, onCheckedChange = null, enabled = !uiState.isLoading)
            }
        }
        // Shown independently of isRead, so an error also appears when the very first load fails.
        uiState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
