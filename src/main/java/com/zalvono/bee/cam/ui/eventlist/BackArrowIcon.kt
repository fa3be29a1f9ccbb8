/*
 * Provides a composable lambda that draws the back-arrow drawable as an image.
 */
package com.zalvono.bee.cam.ui.eventlist

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.zalvono.dscam.R

/**
 * Its null content description makes accessibility services treat the arrow as decorative.
 */
internal val backArrowIcon: @Composable () -> Unit = {
    Image(
        painter = painterResource(id = R.drawable.bc_ic_back_arrow),
        contentDescription = null
    )
}
