package com.zalvono.bee.cam.ui.eventplayer

import androidx.compose.runtime.Composable
import com.zalvono.bee.cam.ui.component.event.rememberEventMorePopupState
import com.zalvono.bee.cam.ui.event.model.Event

/**
 * All three callbacks are no-ops, so nothing responds.
 */
@Suppress("ktlint:standard:property-naming")
val lambda1: @Composable (() -> Unit) = {
    CaughtUpDialog({}, {}, {})
}

/**
 * Fixed sample: landscape, a next event but no previous, reporting enabled; every callback is a
 * no-op.
 */
@Suppress("ktlint:standard:property-naming")
val lambda2: @Composable (() -> Unit) = {
    val eventMorePopupState =
        rememberEventMorePopupState(viewMode = false, onViewModeChanged = {}, onSave = {}, onShare = {}, onDetection = {})
    TopOSD(
        isPlayerShowing = true,
        cameraName = "Bedroom",
        isLandscape = true,
        hasPrevious = false,
        hasNext = true,
        moreStatus = eventMorePopupState,
        enableReport = true,
        eventType = Event.Type.PETS,
        onReport = {},
        onClose = {},
        onDetection = {}
    )
}

/**
 * Retry does nothing here.
 */
@Suppress("ktlint:standard:property-naming")
val lambda3: @Composable (() -> Unit) = {
    VideoError(onRetry = { })
}
