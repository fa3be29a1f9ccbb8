package com.zalvono.bee.cam.ui.component.beecamplayer

/** A one-time request to the player. */
sealed class BeeCamPlayerAction {
    data object None : BeeCamPlayerAction()

    data object TryPlay : BeeCamPlayerAction()

    data class SetVolume(val volume: Int) : BeeCamPlayerAction()
}
