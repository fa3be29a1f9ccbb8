/*
 * Stand-in for the video player library com.zalvono.svs.synoplayer (a renderer: decoding and streaming
 * video are not rebuilt here). SynoPlayer is a view that shows the source it is asked to play as text
 * instead of its pictures: play(source) shows it and the status turns PLAYING; stop() clears it and the
 * status turns STOPPED. A new player's status is NONE.
 */
package com.zalvono.svs.synoplayer

import android.content.Context
import android.widget.TextView

class SynoPlayer(context: Context) : TextView(context) {
    enum class PlayerStatus { NONE, PLAYING, STOPPED }

    var status: PlayerStatus = PlayerStatus.NONE
        private set

    /** What the player plays (a stream's address), null when it plays nothing. */
    var source: String? = null
        private set

    fun play(source: String) {
        this.source = source
        text = source
        status = PlayerStatus.PLAYING
    }

    fun stop() {
        source = null
        text = ""
        status = PlayerStatus.STOPPED
    }
}
