/*
 * Shows a blocking error dialog whenever a camera status falls outside the allowed set. The dialog
 * field is the only state kept between emissions, and it stops repeated unavailable statuses from
 * stacking dialogs. Dismissing the dialog runs the given callback or, if there is none, dispatches
 * a back press.
 */
package com.zalvono.bee.cam.ui.extension

import androidx.activity.ComponentActivity
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.zalvono.bee.cam.domain.camera.CameraStatus
import com.zalvono.dscam.R
import kotlinx.coroutines.flow.FlowCollector

internal class CameraStatusCollector(
    private val availableCameraStatusSet: Set<CameraStatus>,
    private val activity: ComponentActivity,
    @StringRes private val unavailableTitle: Int,
    @StringRes private val unavailableMessage: Int,
    private val onDismissUnavailableDialogCallback: (() -> Unit)?
) : FlowCollector<CameraStatus?> {
    private var dialog: AlertDialog? = null

    override suspend fun emit(value: CameraStatus?) {
        // A null status (camera absent from the list) never matches the set, so it counts as
        // unavailable. A null dialog and a dismissed one both make isShowing != true, so either
        // case shows a new dialog.
        if (value !in availableCameraStatusSet && dialog?.isShowing != true) {
            // An unavailable emission opens a dialog unless the one opened before is still open.
            dialog = AlertDialog.Builder(activity)
                .setTitle(unavailableTitle)
                .setMessage(unavailableMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.str_ok, null)
                .setOnDismissListener {
                    if (onDismissUnavailableDialogCallback != null) {
                        onDismissUnavailableDialogCallback.invoke()
                    } else {
                        activity.onBackPressedDispatcher.onBackPressed()
                    }
                }
                .show()
        }
    }
}
