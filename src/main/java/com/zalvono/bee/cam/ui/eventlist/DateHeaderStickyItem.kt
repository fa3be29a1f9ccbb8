/*
 * Wraps a fixed date header as a composable grid-item lambda that ignores its scope and index and
 * always draws that header.
 */
package com.zalvono.bee.cam.ui.eventlist

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class DateHeaderStickyItem(
    private val date: EventListUiState.Item.DateHeader
) : @Composable (LazyGridItemScope,
    Int
) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        DateHeaderItem(date = date)
    }
}
