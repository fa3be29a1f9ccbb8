/*
 * Shows one event's recorded video. A player state keyed to the event is fed the event's player
 * data, and a player is built from that state. The layout is a black column: the top bar, a video
 * area whose content follows the state's status, and a row with previous, duration and next. A
 * debuggable build appends the debug panel. Finishing the last event opens the caught-up dialog
 * until it is dismissed or the event changes. The samples and previews at the top render the
 * dialog, top bar and error view with fixed inputs.
 */
package com.zalvono.bee.cam.ui.eventplayer

import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.text.format.DateUtils
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.zalvono.bee.cam.ui.component.beecamplayer.model.BeeCamPlayerData
import com.zalvono.bee.cam.ui.component.beecamplayer.rememberBeeCamPlayerState
import com.zalvono.bee.cam.ui.component.beecamplayer.rememberSynoPlayer
import com.zalvono.bee.cam.ui.component.event.rememberEventMorePopupState
import com.zalvono.bee.cam.ui.event.model.Event
import com.zalvono.dscam.R
import com.zalvono.svs.synoplayer.SynoPlayer

/**
 * The samples pass no-op callbacks, so their previews show layout only.
 */
@Suppress("ktlint:standard:property-naming")
val caughtUpDialogSample: @Composable (() -> Unit) = {
    CaughtUpDialog({}, {}, {})
}

@Suppress("ktlint:standard:property-naming")
val topOSDSample: @Composable (() -> Unit) = {
    val eventMorePopupState =
        rememberEventMorePopupState(viewMode = false, onViewModeChanged = {}, onSave = {}, onShare = {}, onDetection = {})
    TopOSD(
        isShowing = true,
        cameraName = "Bedroom",
        isLandscape = true,
        hasPrevious = false,
        hasNext = true,
        moreStatus = eventMorePopupState,
        enableReport = true,
        eventType = Event.Type.PETS,
        onReport = {},
        onClose = {},
        onDetection = {}
    )
}

@Suppress("ktlint:standard:property-naming")
val videoErrorSample: @Composable (() -> Unit) = {
    VideoError(onRetry = { })
}

@Preview
@Composable
private fun CaughtUpDialogPreview() = caughtUpDialogSample()

@Preview
@Composable
private fun TopOSDPreview() = topOSDSample()

@Preview
@Composable
private fun VideoErrorPreview() = videoErrorSample()

/**
 * The player of one event of the list: the top bar over the video (a tap on the video shows or hides
 * it), the video's length, previous and next. A stream error shows the error with a retry; when the
 * last event has been played, the caught-up dialog. A debuggable build adds the player's debug panel.
 */
@Composable
fun EventPlayerScreen(
    event: Event,
    playerData: BeeCamPlayerData?,
    hasPrevious: Boolean,
    hasNext: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
    onSave: () -> Unit,
    onShare: () -> Unit,
    onDetection: () -> Unit,
) {
    // Combining id and type ordinal gives a distinct key for each id and type pair, because an
    // ordinal is always below the entry count. With five types, id 7 of the type at ordinal 2
    // gives 7 × 5 + 2 = 37.
    val playerKey = event.id * Event.Type.entries.size + event.type.ordinal
    val playerState = rememberBeeCamPlayerState(playerKey = playerKey)
    // This runs once per key, so new playerData arriving for the same event is not passed on to
    // the state.
    LaunchedEffect(playerKey) { playerState.setData(playerData) }
    val player = rememberSynoPlayer(playerState)
    // View mode and bar visibility are saveable and not keyed. They carry over to the next event
    // and survive configuration changes.
    var viewMode by rememberSaveable { mutableStateOf(false) }
    var osdShowing by rememberSaveable { mutableStateOf(true) }
    // This flag is keyed to the event, so a dismissal holds only for this event. Unlike the two
    // values above, it is not saved across recreation.
    var caughtUpDismissed by remember(playerKey) { mutableStateOf(false) }
    val moreStatus = rememberEventMorePopupState(viewMode, { viewMode = it }, onSave, onShare, onDetection)
    // Back closes the player the same way the close button does.
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        TopOSD(
            isShowing = osdShowing,
            cameraName = event.cameraName,
            isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE,
            hasPrevious = hasPrevious,
            hasNext = hasNext,
            moreStatus = moreStatus,
            // the station takes no reports on its detections
            enableReport = false,
            eventType = event.type,
            onReport = {},
            onClose = onClose,
            onDetection = onDetection,
        )
        // The area takes all the height left by the top bar and the bottom row. A tap anywhere in
        // it toggles the top bar.
        Box(Modifier.weight(1f).fillMaxWidth().clickable { osdShowing = !osdShowing }, contentAlignment = Alignment.Center) {
            when (playerState.status) {
                // Retry asks the state to reload rather than calling the player.
                SynoPlayer.PlayerStatus.ERROR -> VideoError(onRetry = { playerState.setManualReload(true) })
                // NONE and LOADING show a spinner. Any other status, COMPLETED included, shows the
                // picture area.
                SynoPlayer.PlayerStatus.NONE, SynoPlayer.PlayerStatus.LOADING -> CircularProgressIndicator()
                // the picture: the renderer draws into this area, filling it or at the video's ratio
                else -> Box(
                    (if (viewMode) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(playerState.resolution.width.toFloat() / playerState.resolution.height))
                        .background(Color.DarkGray),
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onPrevious, enabled = hasPrevious) { Text(stringResource(R.string.event_previous)) }
            // The duration is in milliseconds, but formatElapsedTime takes seconds. So 125000 ms
            // becomes 125 s and shows as 02:05, and leftover milliseconds are dropped.
            Text(DateUtils.formatElapsedTime(playerState.videoDuration / 1000), color = Color.White, modifier = Modifier.weight(1f))
            TextButton(onClick = onNext, enabled = hasNext) { Text(stringResource(R.string.event_next)) }
        }
        // The debug panel shows only when the app's flags mark it debuggable.
        if (LocalContext.current.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) EventPlayerDebugInfo(player, playerState)
    }
    // The dialog needs three things: a completed status, no next event and no dismissal. Replay
    // does not set the dismissed flag, so the dialog stays for as long as the status remains
    // COMPLETED.
    if (playerState.status == SynoPlayer.PlayerStatus.COMPLETED && !hasNext && !caughtUpDismissed) {
        CaughtUpDialog(
            onDismissRequest = { caughtUpDismissed = true },
            onReplay = { playerState.setManualReload(true) },
            onBackToList = onClose,
        )
    }
}
