package com.zalvono.bee.cam.ui.component.event

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.zalvono.dscam.R

/**
 * The "more" menu of an event in the player: the view mode (the video fills the screen or fits in
 * it), save, share and the camera's detection settings.
 */
class EventMorePopupState(
    val expanded: MutableState<Boolean>,
    val viewMode: Boolean,
    private val onViewModeChanged: (Boolean) -> Unit,
    private val onSave: () -> Unit,
    private val onShare: () -> Unit,
    private val onDetection: () -> Unit,
) {
    /** The menu, shown while [expanded]; each entry closes it. */
    @Composable
    fun Popup() {
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            listOf(
                (if (viewMode) R.string.event_view_fit else R.string.event_view_fill) to { onViewModeChanged(!viewMode) },
                R.string.event_save to onSave,
                R.string.event_share to onShare,
                R.string.event_detection to onDetection,
            ).forEach { (title, onClick) ->
                DropdownMenuItem(text = { Text(stringResource(title)) }, onClick = { expanded.value = false; onClick() })
            }
        }
    }
}

/** The menu's state; it stays open or closed across recompositions, with the latest callbacks. */
@Composable
fun rememberEventMorePopupState(
    viewMode: Boolean,
    onViewModeChanged: (Boolean) -> Unit,
    onSave: () -> Unit,
    onShare: () -> Unit,
    onDetection: () -> Unit,
): EventMorePopupState =
    EventMorePopupState(remember { mutableStateOf(false) }, viewMode, onViewModeChanged, onSave, onShare, onDetection)
