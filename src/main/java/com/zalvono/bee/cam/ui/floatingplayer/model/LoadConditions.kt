package com.zalvono.bee.cam.ui.floatingplayer.model

import com.zalvono.bee.cam.ui.component.filters.model.SortOrder
import com.zalvono.dscam.cameraedit.CamEditDefine

/** What the recording list loads: recordings of a type (NONE: any) within a time range (null: any time). */
data class LoadConditions(
    val type: CamEditDefine.InstantSearchType,
    val timeMillisRange: Pair<Long, Long>?,
    val isTimeRangeCustom: Boolean,
) {
    companion object {
        val DEFAULT = LoadConditions(CamEditDefine.InstantSearchType.NONE, null, false)
        val DEFAULT_SORT_ORDER = SortOrder.DESC
    }
}
