/*
 * Builds the confirmation that is asked before a saved connection is removed.
 */
package com.zalvono.sylibx.switchaccount.core.ui.util

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.zalvono.sylibx.switchaccount.core.R

object AlertDialogUtil {
    /** Asks before a saved account is removed; Remove runs [onConfirm]. */
    fun showConfirmRemoveRecordAlertDialog(activity: Activity, onConfirm: () -> Unit) {
        // Cancel passes a null listener, so it only dismisses the dialog and onConfirm never runs.
        AlertDialog.Builder(activity)
            .setMessage(R.string.str_confirm_remove_connection)
            .setPositiveButton(R.string.str_remove) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.str_cancel, null)
            .show()
    }
}
