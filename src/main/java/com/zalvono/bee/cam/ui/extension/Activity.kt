package com.zalvono.bee.cam.ui.extension

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zalvono.bee.cam.domain.camera.CameraStatus
import com.zalvono.bee.cam.domain.camera.CameraStatusRepository
import com.zalvono.dscam.R
import kotlinx.coroutines.launch

/**
 * Register a callback to be invoked when the user presses the system back button.
 *
 * If [block] returns true, the back press is considered handled.
 *
 * If [block] returns false, the callback is temporarily disabled and the back press is forwarded
 * to the activity's [androidx.activity.OnBackPressedDispatcher].
 */
fun ComponentActivity.registerBackPressedCallback(block: () -> Boolean) {
    // Tying the callback to this activity removes it automatically when the activity is destroyed.
    onBackPressedDispatcher.addCallback(
        this,
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Disabling first keeps the forwarded back press from reaching this same callback
                // and calling block again in a loop.
                isEnabled = false
                if (!block()) {
                    onBackPressedDispatcher.onBackPressed()
                }
                // Re-enabled so the next back press reaches block again. If block throws, the
                // callback stays disabled.
                isEnabled = true
            }
        }
    )
}

/**
 * Observes the camera status of the given [cameraId]. If the camera status is not in
 * [availableCameraStatusSet], the user will be notified with a dialog. When the dialog is dismissed,
 * [onDismissUnavailableDialogCallback] is invoked, or a back press is dispatched if it is null.
 */
fun ComponentActivity.observeCameraStatus(
    cameraId: Int,
    availableCameraStatusSet: Set<CameraStatus>,
    @StringRes unavailableTitle: Int = R.string.error,
    @StringRes unavailableMessage: Int = R.string.str_try_later,
    onDismissUnavailableDialogCallback: (() -> Unit)? = null
) {
    lifecycleScope.launch {
        // One collector for every start, so it knows a dialog it opened before that is still open.
        val collector = CameraStatusCollector(
            availableCameraStatusSet,
            this@observeCameraStatus,
            unavailableTitle,
            unavailableMessage,
            onDismissUnavailableDialogCallback
        )
        // Collection is cancelled when the activity stops and starts afresh on each start, so the
        // dialog can appear again after returning.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            CameraStatusRepository.cameraStatusListFlow.collect(
                CameraStatusMapCollector(
                    collector,
                    cameraId
                )
            )
        }
    }
}
