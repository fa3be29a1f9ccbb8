/*
 * Holds the immutable state the floating player's screen draws: the tutorial flag, the chips and
 * the two sheets. loadConditions is derived from the sheets on each read, so what the list loads
 * always matches what the sheets show as checked.
 */
package com.zalvono.bee.cam.ui.floatingplayer

import com.zalvono.bee.cam.ui.component.filters.model.DateFilterSheetState
import com.zalvono.bee.cam.ui.component.filters.model.DateInterval
import com.zalvono.bee.cam.ui.component.filters.model.FilterState
import com.zalvono.bee.cam.ui.extension.toPair
import com.zalvono.bee.cam.ui.floatingplayer.model.InstantSearchFilterSheetState
import com.zalvono.bee.cam.ui.floatingplayer.model.LoadConditions
import com.zalvono.dscam.cameraedit.CamEditDefine

data class PlayerRecListUiState(
    val showInstantSearchTutorial: Boolean,
    val filterStates: List<FilterState>,
    val instantSearchFilterSheetState: InstantSearchFilterSheetState,
    val dateFilterSheetState: DateFilterSheetState,
) {
    /** The conditions the list loads with, as the sheets show them: the checked type, and the range while an interval is checked. */
    val loadConditions: LoadConditions
        get() {
            // With no interval checked the range is null (any time), even though timeRange still
            // holds a value. For example, a checked CUSTOM gives its range with the custom flag
            // set, and no checked type gives NONE.
            val interval = dateFilterSheetState.intervals.firstOrNull { it.isChecked }?.interval
            return LoadConditions(
                type = instantSearchFilterSheetState.types.firstOrNull { it.isChecked }?.type ?: CamEditDefine.InstantSearchType.NONE,
                timeMillisRange = interval?.let { dateFilterSheetState.timeRange.toPair() },
                isTimeRangeCustom = interval == DateInterval.CUSTOM,
            )
        }
}
