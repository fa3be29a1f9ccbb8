package com.zalvono.bee.cam.ui.event.model

/** The event the list scrolls to and highlights: the one last shown in the player. */
data class ScrollTarget(val id: Long, val type: Event.Type)
