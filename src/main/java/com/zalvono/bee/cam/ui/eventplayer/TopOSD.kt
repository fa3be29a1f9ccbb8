/*
 * Draws the player's top bar only while isShowing is true. The back arrow closes the player. The
 * camera name comes with the event type's title, and tapping that title calls onDetection. In
 * landscape, everything sits on one row, with arrow marks for an earlier or later event. In
 * portrait, name and type are stacked in a column that takes the free width. A report button
 * appears when enableReport is set, and the more menu opens from a flag in its popup state.
 */
package com.zalvono.bee.cam.ui.eventplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvono.bee.cam.ui.component.event.EventMorePopupState
import com.zalvono.bee.cam.ui.event.model.Event
import com.zalvono.bee.cam.ui.eventlist.backArrowIcon
import com.zalvono.dscam.R

/**
 * The top bar over the player while it shows: close, the camera and the event's type (which leads to
 * the camera's detection settings), report when enabled, and the more menu. In landscape it is one
 * line, with marks for an event before and after this one.
 */
@Composable
fun TopOSD(
    isShowing: Boolean,
    cameraName: String,
    isLandscape: Boolean,
    hasPrevious: Boolean,
    hasNext: Boolean,
    moreStatus: EventMorePopupState,
    enableReport: Boolean,
    eventType: Event.Type,
    onReport: () -> Unit,
    onClose: () -> Unit,
    onDetection: () -> Unit,
) {
    // When hidden, the bar composes nothing and takes no space.
    if (!isShowing) return
    val closeDescription = stringResource(R.string.str_back)
    // The alpha byte 0x99 is 153 of 255, so about 60% opaque black behind white text.
    Row(Modifier.fillMaxWidth().background(Color(0x99000000)), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onClose, modifier = Modifier.semantics { contentDescription = closeDescription }) { backArrowIcon() }
        // Kept as a lambda so both layouts use the same clickable type title.
        val type = @Composable {
            Text(stringResource(eventType.title), color = Color.White, modifier = Modifier.clickable(onClick = onDetection).padding(4.dp))
        }
        if (isLandscape) {
            // A blank stands in when there is no earlier event, so the camera name does not shift
            // sideways.
            Text(if (hasPrevious) "‹" else " ", color = Color.White)
            Text(cameraName, color = Color.White, style = MaterialTheme.typography.titleMedium)
            type()
            // The weight gives the free width to this mark, pushing report and more to the end of
            // the row.
            Text(if (hasNext) "›" else " ", color = Color.White, modifier = Modifier.weight(1f))
        } else {
            // In portrait the column takes the free width, doing the same job as the weighted mark
            // in landscape.
            Column(Modifier.weight(1f)) {
                Text(cameraName, color = Color.White, style = MaterialTheme.typography.titleMedium)
                type()
            }
        }
        if (enableReport) TextButton(onClick = onReport) { Text(stringResource(R.string.event_report), color = Color.White) }
        Box {
            val moreDescription = stringResource(R.string.event_more)
            // The button only sets the popup state's expanded flag. Popup, in the same Box, reads
            // that state.
            IconButton(onClick = { moreStatus.expanded.value = true }, modifier = Modifier.semantics { contentDescription = moreDescription }) {
                Text("⋮", color = Color.White)
            }
            moreStatus.Popup()
        }
    }
}
