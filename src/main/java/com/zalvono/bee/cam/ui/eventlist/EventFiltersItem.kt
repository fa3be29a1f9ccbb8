/*
 * Renders one entry of a filter row as a lazy-list item lambda, where the caller passes an index
 * into filterStates for each entry. Only the entry at index 0 is preceded by a spacer or a clear
 * button, depending on whether any filter is selected. Clicking a chip sets one of three
 * MutableState flags owned by the caller, so any composable reading that flag recomposes.
 */
package com.zalvono.bee.cam.ui.eventlist

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvono.bee.cam.ui.component.filters.ClearFilterButton
import com.zalvono.bee.cam.ui.component.filters.Filter
import com.zalvono.bee.cam.ui.component.filters.model.CameraFilterState
import com.zalvono.bee.cam.ui.component.filters.model.DateFilterState
import com.zalvono.bee.cam.ui.component.filters.model.FilterState
import com.zalvono.bee.cam.ui.eventlist.model.EventTypeFilterState

internal class EventFiltersItem(
    private val filterStates: List<FilterState>,
    private val onClearFilterClick: () -> Unit,
    private val showDatePicker: MutableState<Boolean>,
    private val showCameraBottomSheet: MutableState<Boolean>,
    private val showTypeBottomSheet: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The first item is preceded by a clear button when any filter is active, otherwise by a spacer
        if (index == 0) {
            // isSelected is checked across all states, not just the one at this index, so a single
            // active filter anywhere switches the leading slot to the clear button.
            if (filterStates.none { it.isSelected() }) {
                Spacer(modifier = Modifier.padding(start = 8.dp))
            } else {
                ClearFilterButton(
                    onClick = onClearFilterClick,
                )
            }
        }
        // index must lie within filterStates, or the lookup throws.
        val state = filterStates[index]
        // The click handler branches on the state's runtime type, and any FilterState that is none
        // of the three handled types gets a click that does nothing.
        Filter(
            filterState = state,
            onClick = {
                when (state) {
                    is DateFilterState -> {
                        // Only true is ever written to these flags here, so this item can open the
                        // picker or sheets but never closes them.
                        showDatePicker.value = true
                    }

                    is CameraFilterState -> {
                        showCameraBottomSheet.value = true
                    }

                    is EventTypeFilterState -> {
                        showTypeBottomSheet.value = true
                    }

                    else -> {
                        // do nothing
                    }
                }
            },
        )
    }
}
