package com.zalvono.bee.cam.ui.event.model

import androidx.annotation.StringRes
import com.zalvono.dscam.R

/**
 * An event of a camera: what its detection recorded at [time] (epoch milliseconds). The station counts
 * event ids per type, so an event is told apart by its id and its type together.
 */
data class Event(
    val id: Long,
    val type: Type,
    val time: Long,
    val cameraId: Int,
    val cameraName: String,
    val isFavorite: Boolean,
) {
    enum class Type(@StringRes val title: Int) {
        PEOPLE(R.string.event_type_people),
        PETS(R.string.event_type_pets),
        VEHICLE(R.string.event_type_vehicle),
        MOTION(R.string.event_type_motion),
    }
}
