package com.zalvono.bee.cam.ui.component.beecamplayer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.zalvono.svs.synoplayer.SynoPlayer

/**
 * The video player of [state]: it loads the state's data when there is some and playing is enabled, and
 * again on a manual reload; it reports its status and the video's duration back into the state and
 * carries out the state's actions.
 */
@Composable
fun rememberSynoPlayer(state: BeeCamPlayerState): SynoPlayer {
    val current = rememberUpdatedState(state)
    val player = remember {
        SynoPlayer(object : SynoPlayer.Listener {
            override fun onStatusChanged(status: SynoPlayer.PlayerStatus) = current.value.setStatus(status)

            override fun onDurationChanged(durationMs: Long) = current.value.setVideoDuration(durationMs)
        })
    }
    DisposableEffect(player) { onDispose { player.release() } }
    LaunchedEffect(state.data, state.enablePlay, state.manualReload) {
        val data = state.data
        if (data != null && state.enablePlay && state.manualReload) {
            state.setManualReload(false)
            player.setDataSource(data.parts, data.headers)
            player.play()
        }
    }
    LaunchedEffect(state.action) {
        when (val action = state.action) {
            BeeCamPlayerAction.None -> return@LaunchedEffect
            BeeCamPlayerAction.TryPlay -> player.play()
            is BeeCamPlayerAction.SetVolume -> player.volume = action.volume
        }
        state.onAction()
    }
    return player
}
