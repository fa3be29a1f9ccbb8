/*
 * Keeps each player value in its own Compose state, keyed on playerKey, and bundles the current
 * values with setter lambdas into an immutable BeeCamPlayerState. Callers read the fields and
 * write only through the setters. Each write causes recomposition, which builds the next state
 * object. action is a one-shot request: setAction stores it and onAction puts it back to None.
 * setMute changes volume and also queues a SetVolume action.
 */
package com.zalvono.bee.cam.ui.component.beecamplayer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize

import com.zalvono.bee.cam.ui.component.beecamplayer.model.BeeCamPlayerData
import com.zalvono.svs.synoplayer.SynoPlayer

/**
 * Resolution assumed until setResolution is called, and restored whenever playerKey changes.
 */
private val DefaultFixedVideoResolution = IntSize(width = 2560, height = 1440)
private val DefaultFixedVideoRatio = DefaultFixedVideoResolution.width.toFloat() / DefaultFixedVideoResolution.height

/**
 * Every value is remembered with playerKey as its key, so passing a new playerKey drops all values
 * and starts again from the defaults. mute is read only when the values are created for a key, so
 * changing mute later under the same key leaves volume as it is.
 */
@Composable
fun rememberBeeCamPlayerState(
    playerKey: Long = 0,
    mute: Boolean = false,
): BeeCamPlayerState {
    // None means no request is pending; the player reads any other value and clears it through
    // onAction.
    var action by remember(playerKey) { mutableStateOf<BeeCamPlayerAction>(BeeCamPlayerAction.None) }
    var enablePlay by remember(playerKey) { mutableStateOf(true) }
    var data by remember(playerKey) { mutableStateOf<BeeCamPlayerData?>(null) }
    var cacheDuration by remember(playerKey) { mutableIntStateOf(0) }
    var status by remember(playerKey) { mutableStateOf(SynoPlayer.PlayerStatus.NONE) }
    var videoDuration by remember(playerKey) { mutableLongStateOf(0) }
    // Snapshot is a plain class compared by identity, so every new Snapshot counts as a change,
    // even one wrapping the same bitmap.
    var snapshot by remember(playerKey) { mutableStateOf<BeeCamPlayerState.Snapshot?>(null) }
    var manualReload by remember(playerKey) { mutableStateOf(true) }
    // Volume only takes 0 or 100 here; setMute keeps to the same two values.
    var volume by remember(playerKey) { mutableIntStateOf(if (mute) 0 else 100) }
    // mutableStateOf compares values structurally by default, so setting a ManualSeekTime equal to
    // the current one, such as 5000 ms twice, triggers no recomposition and no new state object.
    var manualSeek by remember(playerKey) { mutableStateOf(BeeCamPlayerState.ManualSeekTime(0L)) }
    var seeking by remember(playerKey) { mutableStateOf(false) }
    var tryPlay by remember(playerKey) { mutableStateOf(false) }
    var resolution by remember(playerKey) { mutableStateOf(DefaultFixedVideoResolution) }

    // A new state object with fresh setters is built whenever any listed value changes.
    return remember(
        action,
        enablePlay,
        data,
        cacheDuration,
        status,
        videoDuration,
        snapshot,
        manualReload,
        volume,
        manualSeek,
        seeking,
        tryPlay,
        resolution,
    ) {
        // The setters write to the delegated state vars, not to this object, so a setter called on
        // an older BeeCamPlayerState still updates the live values. In setMute, setMute(true) sets
        // volume to 0 and then action to SetVolume(0), using the value just written.
        BeeCamPlayerState(
            action = action,
            enablePlay = enablePlay,
            data = data,
            cacheDuration = cacheDuration,
            status = status,
            videoDuration = videoDuration,
            snapshot = snapshot,
            manualReload = manualReload,
            volume = volume,
            manualSeek = manualSeek,
            seeking = seeking,
            tryPlay = tryPlay,
            resolution = resolution,
            onAction = { action = BeeCamPlayerAction.None },
            setAction = {
                action = it
                if (it is BeeCamPlayerAction.TryPlay) {
                    // Turning tryPlay into a TryPlay action clears the flag, so a single request
                    // is not issued twice. For example, setTryPlay(true) makes tryPlay true;
                    // setAction(TryPlay) then leaves tryPlay false and action TryPlay.
                    tryPlay = false
                }
            },
            setEnablePlay = { newValue -> enablePlay = newValue },
            setData = { newValue -> data = newValue },
            setCacheDuration = { newValue -> cacheDuration = newValue },
            setStatus = { newValue -> status = newValue },
            setVideoDuration = { newValue -> videoDuration = newValue },
            setSnapshot = { newValue -> snapshot = newValue },
            setManualReload = { newValue -> manualReload = newValue },
            setMute = { newValue ->
                volume = if (newValue) 0 else 100
                action = BeeCamPlayerAction.SetVolume(volume)
            },
            setManualSeek = { newValue -> manualSeek = newValue },
            setSeeking = { newValue -> seeking = newValue },
            setTryPlay = { newValue ->
                tryPlay = newValue
            },
            setResolution = { newResolution ->
                resolution = newResolution
            },
        )
    }
}

/**
 * What the player shows and does, as one snapshot: a new object whenever a value changes. The setters
 * change the values; [action] is a one-time request to the player, which resets it with [onAction].
 */
class BeeCamPlayerState(
    val action: BeeCamPlayerAction,
    val enablePlay: Boolean,
    val data: BeeCamPlayerData?,
    val cacheDuration: Int,
    val status: SynoPlayer.PlayerStatus,
    val videoDuration: Long,
    val snapshot: Snapshot?,
    val manualReload: Boolean,
    val volume: Int,
    val manualSeek: ManualSeekTime,
    val seeking: Boolean,
    val tryPlay: Boolean,
    val resolution: IntSize,
    val onAction: () -> Unit,
    val setAction: (BeeCamPlayerAction) -> Unit,
    val setEnablePlay: (Boolean) -> Unit,
    val setData: (BeeCamPlayerData?) -> Unit,
    val setCacheDuration: (Int) -> Unit,
    val setStatus: (SynoPlayer.PlayerStatus) -> Unit,
    val setVideoDuration: (Long) -> Unit,
    val setSnapshot: (Snapshot?) -> Unit,
    val setManualReload: (Boolean) -> Unit,
    val setMute: (Boolean) -> Unit,
    val setManualSeek: (ManualSeekTime) -> Unit,
    val setSeeking: (Boolean) -> Unit,
    val setTryPlay: (Boolean) -> Unit,
    val setResolution: (IntSize) -> Unit,
) {
    /** A picture taken from the video. */
    class Snapshot(val bitmap: android.graphics.Bitmap)

    /** A position the user asked the player to seek to. */
    data class ManualSeekTime(val timeMs: Long)
}
