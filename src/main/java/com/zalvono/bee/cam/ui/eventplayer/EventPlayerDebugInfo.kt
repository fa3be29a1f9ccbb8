/*
 * Builds a small debug panel for the event player: one line with the state's status and video
 * duration, then a row of five small buttons. Four buttons call the player's methods directly by
 * method reference. The play button instead posts a TryPlay action to the state. The labels are
 * top-level composable values so each TextButton can take them as content.
 */
package com.zalvono.bee.cam.ui.eventplayer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.zalvono.bee.cam.ui.component.beecamplayer.BeeCamPlayerAction
import com.zalvono.bee.cam.ui.component.beecamplayer.BeeCamPlayerState
import com.zalvono.svs.synoplayer.SynoPlayer

@Suppress("ktlint:standard:property-naming")
val resumeOrPauseText: @Composable (RowScope.() -> Unit) = {
    Text(text = "Resume Or Pause", fontSize = 10.sp)
}

@Suppress("ktlint:standard:property-naming")
val stopText: @Composable (RowScope.() -> Unit) = {
    Text(text = "Stop", fontSize = 10.sp)
}

@Suppress("ktlint:standard:property-naming")
val playText: @Composable (RowScope.() -> Unit) = {
    Text(text = "Play", fontSize = 10.sp)
}

@Suppress("ktlint:standard:property-naming")
val resetPartIndexText: @Composable (RowScope.() -> Unit) = {
    Text(text = "Reset Part Index ", fontSize = 10.sp)
}

@Suppress("ktlint:standard:property-naming")
val playNextPartText: @Composable (RowScope.() -> Unit) = {
    Text(text = "Play Next Part", fontSize = 10.sp)
}

/** The player's debug panel: its status and duration, and buttons that drive the player directly. */
@Composable
internal fun EventPlayerDebugInfo(player: SynoPlayer, state: BeeCamPlayerState) {
    Column {
        // The duration is printed as the raw number with no formatting.
        Text("${state.status} ${state.videoDuration} ms", color = Color.White, fontSize = 10.sp)
        Row {
            TextButton(onClick = player::resumeOrPause, content = resumeOrPauseText)
            TextButton(onClick = player::stop, content = stopText)
            // Unlike its neighbours, play goes through the state's action rather than a player
            // method.
            TextButton(onClick = { state.setAction(BeeCamPlayerAction.TryPlay) }, content = playText)
            TextButton(onClick = player::resetPartIndex, content = resetPartIndexText)
            TextButton(onClick = player::playNextPart, content = playNextPartText)
        }
    }
}
