/*
 * Shows a ProgressBar as an AlertDialog's view, beside the dialog's message.
 */
package com.zalvono.sylibx.switchaccount.core.ui.widget

import android.app.Activity
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** A dialog with a progress bar and a message. */
class CustomProgressDialog(activity: Activity) : AlertDialog(activity) {
    private val progressBar = ProgressBar(activity)

    /**
     * Delegates to the bar and keeps no state of its own.
     */
    var isIndeterminate: Boolean
        get() = progressBar.isIndeterminate
        set(value) {
            progressBar.isIndeterminate = value
        }

    init {
        // Converts 16dp to pixels for this screen. For example, at density 2.0 each side gets
        // 32px.
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        setView(progressBar, padding, padding, padding, padding)
    }

    fun setMessage(@StringRes messageId: Int) = setMessage(context.getString(messageId))
}
