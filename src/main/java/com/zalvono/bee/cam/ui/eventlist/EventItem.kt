/*
 * Draws one card of the event list and turns its taps into callbacks that carry the event's id and
 * type together, because ids alone repeat across types. The only state the card keeps is whether
 * its menu is open; favourite, selection and bottom spacing all come from the caller.
 */
package com.zalvono.bee.cam.ui.eventlist

import android.text.format.DateFormat
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalvono.bee.cam.ui.event.model.Event
import com.zalvono.dscam.R

/** The placeholder picture of an event: one colour per type, the type's name on it. */
internal val Event.Type.color: Color
    get() = when (this) {
        // The when covers all four types, so adding a type to Event.Type fails to compile until it
        // gets a colour here.
        Event.Type.PEOPLE -> Color(0xFF3F6FB5)
        Event.Type.PETS -> Color(0xFF3E8E5A)
        Event.Type.VEHICLE -> Color(0xFF8A5A2B)
        Event.Type.MOTION -> Color(0xFF6B4A9C)
    }

/**
 * An event card: its picture, camera and time, the favourite star and a menu (share, download,
 * delete). The event last shown in the player is outlined (selected); the cards of the last row keep
 * room below them.
 */
@Composable
internal fun EventItem(
    event: EventListUiState.Item.Event,
    selected: Boolean,
    isBottomItem: Boolean,
    onEventItemClick: (Long, Event.Type) -> Unit,
    onEventItemFavoriteClick: (Long, Event.Type) -> Unit,
    onEventItemUnFavoriteClick: (Long, Event.Type) -> Unit,
    onEventItemShareClick: (Long, Event.Type) -> Unit,
    onEventItemDownloadClick: (Long, Event.Type) -> Unit,
    onEventItemDeleteClick: (Long, Event.Type) -> Unit,
) {
    // Id and type are read once, so that every callback below receives the same pair.
    val id = event.eventId
    val type = event.type
    // Menu visibility is remembered per card and resets when the card leaves composition.
    var showMenu by remember { mutableStateOf(false) }
    // Selection is shown both ways: a 3 dp primary outline for the eye and the selected semantics
    // flag for accessibility services.
    Card(
        onClick = { onEventItemClick(id, type) },
        modifier = Modifier
            .padding(start = 8.dp, end = 8.dp, top = 8.dp, bottom = if (isBottomItem) 56.dp else 0.dp)
            .semantics { this.selected = selected },
        border = if (selected) BorderStroke(3.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        // Stands in for the picture, filling the card's width with its height taken from the
        // ratio; for example, 320 dp wide gives 180 dp tall.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(type.color), contentAlignment = Alignment.Center) {
            Text(stringResource(type.title), color = Color.White)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With weight 1, the text takes the width left over by the two buttons, so a long
            // camera name is cut to one line rather than pushing them off.
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(event.event.cameraName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                // Uses the phone's 12 or 24 hour setting and shows only the time of day, since the
                // date header carries the day.
                Text(DateFormat.getTimeFormat(LocalContext.current).format(event.event.time), style = MaterialTheme.typography.bodySmall)
            }
            // The star shows the current state and its tap asks for the opposite; the description
            // names that action for screen readers.
            val favorite = event.event.isFavorite
            val starDescription = stringResource(if (favorite) R.string.event_unfavorite else R.string.event_favorite)
            IconButton(
                onClick = { if (favorite) onEventItemUnFavoriteClick(id, type) else onEventItemFavoriteClick(id, type) },
                modifier = Modifier.semantics { contentDescription = starDescription },
            ) { Text(if (favorite) "★" else "☆") }
            // The Box anchors the dropdown at the more button instead of at the card.
            Box {
                val moreDescription = stringResource(R.string.event_more)
                IconButton(onClick = { showMenu = true }, modifier = Modifier.semantics { contentDescription = moreDescription }) { Text("⋮") }
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    listOf(
                        R.string.event_share to onEventItemShareClick,
                        R.string.event_download to onEventItemDownloadClick,
                        R.string.event_delete to onEventItemDeleteClick,
                    ).forEach { (title, onClick) ->
                        DropdownMenuItem(text = { Text(stringResource(title)) }, onClick = { showMenu = false; onClick(id, type) })
                    }
                }
            }
        }
    }
}
