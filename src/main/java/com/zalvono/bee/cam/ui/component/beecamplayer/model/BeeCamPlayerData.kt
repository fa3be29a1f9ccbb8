package com.zalvono.bee.cam.ui.component.beecamplayer.model

/** What the player streams: the parts of a video, one after another, and the headers sent with them. */
data class BeeCamPlayerData(val parts: List<String>, val headers: Map<String, String>)
