/*
 * Draws one cell of the event grid by choosing a composable from the kind of item found at the
 * given index in list. Event cells receive the six click callbacks unchanged. They are marked
 * selected when both their id and their type match scrollTarget. Cells among the last columnCount
 * positions of list are flagged as bottom items, based on index alone.
 */
package com.zalvono.bee.cam.ui.eventlist

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.zalvono.bee.cam.ui.event.model.Event
import com.zalvono.bee.cam.ui.event.model.ScrollTarget

internal class EventListGridItem(
    private val list: List<EventListUiState.Item>,
    private val scrollTarget: ScrollTarget?,
    private val columnCount: Int,
    private val onEventItemClick: (Long, Event.Type) -> Unit,
    private val onEventItemFavoriteClick: (Long, Event.Type) -> Unit,
    private val onEventItemUnFavoriteClick: (Long, Event.Type) -> Unit,
    private val onEventItemShareClick: (Long, Event.Type) -> Unit,
    private val onEventItemDownloadClick: (Long, Event.Type) -> Unit,
    private val onEventItemDeleteClick: (Long, Event.Type) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within list, or the lookup throws.
        when (val item = list[index]) {
            is EventListUiState.Item.DateHeader -> {
                DateHeaderItem(
                    date = item,
                )
            }

            is EventListUiState.Item.Event -> {
                // Example: with a list size of 10 and a columnCount of 3, indices 7, 8 and 9 count
                // as bottom items. This holds even when headers earlier in the list shift the real
                // row layout.
                EventItem(
                    event = item,
                    selected = scrollTarget?.let {
                        // A null scrollTarget leaves every cell unselected, and a matching id with
                        // a different type also gives false.
                        it.id == item.eventId && it.type == item.type
                    } ?: false,
                    // Items in the last row of the grid
                    isBottomItem = index >= list.size - columnCount,
                    onEventItemClick = onEventItemClick,
                    onEventItemFavoriteClick = onEventItemFavoriteClick,
                    onEventItemUnFavoriteClick = onEventItemUnFavoriteClick,
                    onEventItemShareClick = onEventItemShareClick,
                    onEventItemDownloadClick = onEventItemDownloadClick,
                    onEventItemDeleteClick = onEventItemDeleteClick,
                )
            }

            is EventListUiState.Item.LoadingMore -> {
                LoadingMoreItem()
            }
        }
    }
}
