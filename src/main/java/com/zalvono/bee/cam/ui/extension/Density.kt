/*
 * Converts between Dp and pixels inside composables using the current composition's screen
 * density.
 */
package com.zalvono.bee.cam.ui.extension

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

@Composable
fun Dp.toPx(): Float {
    return LocalDensity.current.run { this@toPx.toPx() }
}

@Composable
fun Float.pxToDp(): Dp {
    return LocalDensity.current.run { this@pxToDp.toDp() }
}
