package com.zalvono.bee.cam.ui.eventlist

import com.zalvono.bee.cam.domain.camera.Camera
import com.zalvono.bee.cam.ui.component.filters.model.FilterState
import com.zalvono.bee.cam.ui.event.model.ScrollTarget
import java.time.LocalDate
import com.zalvono.bee.cam.ui.event.model.Event as EventModel

/**
 * The event list: its items (a date header before each day's events, newest first, and a loading-more
 * cell while the station has more), the filter chips, the chosen filters, and the event open in the
 * player ([playing]) or last shown there ([scrollTarget]).
 */
data class EventListUiState(
    val items: List<Item> = emptyList(),
    val events: List<EventModel> = emptyList(),
    val hasMore: Boolean = false,
    val isLoading: Boolean = true,
    val filterStates: List<FilterState> = emptyList(),
    val cameras: List<Camera> = emptyList(),
    val cameraId: Int? = null,
    val date: LocalDate? = null,
    val type: EventModel.Type? = null,
    val scrollTarget: ScrollTarget? = null,
    val playing: ScrollTarget? = null,
    val error: String? = null,
) {
    sealed interface Item {
        data class DateHeader(val date: LocalDate) : Item

        data class Event(val event: EventModel) : Item {
            val eventId: Long get() = event.id
            val type: EventModel.Type get() = event.type
        }

        data object LoadingMore : Item
    }
}
