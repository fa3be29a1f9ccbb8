/*
 * Replaces the video with a message and a retry button when its stream failed. What retrying does
 * is left to onRetry.
 */
package com.zalvono.bee.cam.ui.eventplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.zalvono.dscam.R

/** In place of the video when its stream failed, with a retry. */
@Composable
fun VideoError(onRetry: () -> Unit) {
    // Fills only as much space as its text and button need, and both are centred horizontally.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text(stringResource(R.string.event_video_error), color = Color.White)
        // The button's label uses the theme's colours, while the message above is forced to white.
        Button(onClick = onRetry) { Text(stringResource(R.string.event_retry)) }
    }
}
