/*
 * Asks, once the last event has been played, whether to replay it or go back to the list.
 */
package com.zalvono.bee.cam.ui.eventplayer

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zalvono.dscam.R

/** Shown when the last event has been played: play it again, or back to the list. */
@Composable
fun CaughtUpDialog(onDismissRequest: () -> Unit, onReplay: () -> Unit, onBackToList: () -> Unit) {
    // Confirm leads back to the list and dismiss replays. Tapping outside calls onDismissRequest
    // and neither of the other two.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(stringResource(R.string.event_caught_up_title)) },
        text = { Text(stringResource(R.string.event_caught_up_message)) },
        confirmButton = { TextButton(onClick = onBackToList) { Text(stringResource(R.string.event_back_to_list)) } },
        dismissButton = { TextButton(onClick = onReplay) { Text(stringResource(R.string.event_replay)) } },
    )
}
