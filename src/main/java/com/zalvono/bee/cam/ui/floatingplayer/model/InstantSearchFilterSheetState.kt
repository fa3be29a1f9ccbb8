package com.zalvono.bee.cam.ui.floatingplayer.model

import androidx.annotation.DrawableRes
import com.zalvono.dscam.cameraedit.CamEditDefine

/** The type chooser: open while [isShowing] is true, with one entry per type. */
data class InstantSearchFilterSheetState(
    val isShowing: Boolean,
    val types: List<Type>,
) {
    data class Type(
        val type: CamEditDefine.InstantSearchType,
        val title: String,
        @DrawableRes val iconId: Int,
        val description: String,
        val isChecked: Boolean,
    )
}
