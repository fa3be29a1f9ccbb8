/*
 * Creates two indeterminate progress dialogs for one Activity when the manager is built. One is a
 * cancelable "connecting" dialog that forwards its cancel event to a listener that can be
 * replaced. The other is a "processing" dialog used during logout that cannot be cancelled.
 * Callers show and hide each dialog as needed, then call release to dismiss both and drop the
 * listener.
 */
package com.zalvono.sylibx.switchaccount.core.manager

import android.app.Activity
import android.content.DialogInterface
import com.zalvono.sylibx.switchaccount.core.R
import com.zalvono.sylibx.switchaccount.core.ui.widget.CustomProgressDialog

class ProgressDialogManager(val activity: Activity) {

    private var mDialogCancelListener: DialogInterface.OnCancelListener? = null

    /**
     * The lateinit properties below have no initializer, so the values assigned here are not reset
     * when later declarations run.
     */
    init {
        initProgressDialog(activity)
        initLogoutProgressDialog(activity)
    }

    private lateinit var mProgressDialog: CustomProgressDialog

    fun showProgressDialog() {
        mProgressDialog.show()
    }

    fun hideProgressDialog() {
        mProgressDialog.dismiss()
    }

    private lateinit var mLogoutProgressDialog: CustomProgressDialog

    fun showLogoutProgressDialog() {
        mLogoutProgressDialog.show()
    }

    fun hideLogoutProgressDialog() {
        mLogoutProgressDialog.dismiss()
    }

    /**
     * The dialogs stay usable after release, but cancel events are no longer forwarded.
     */
    fun release() {
        mProgressDialog.dismiss()
        mLogoutProgressDialog.dismiss()
        mDialogCancelListener = null
    }

    fun setProgressDialogCancelListener(listener: DialogInterface.OnCancelListener?) {
        mDialogCancelListener = listener
    }

    private fun initProgressDialog(activity: Activity) {
        mProgressDialog = CustomProgressDialog(activity).apply {
            // The back key cancels this dialog, but a touch outside it does not.
            setCancelable(true)
            setCanceledOnTouchOutside(false)
            isIndeterminate = true
            setMessage(R.string.connecting)
            // The listener is read only when a cancel happens, so it can be set or cleared at any
            // time after construction.
            setOnCancelListener {
                mDialogCancelListener?.onCancel(it)
            }
        }
    }

    private fun initLogoutProgressDialog(activity: Activity) {
        mLogoutProgressDialog = CustomProgressDialog(activity).apply {
            // Neither the back key nor an outside touch can close the logout dialog. Only
            // hideLogoutProgressDialog or release closes it.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            isIndeterminate = true
            setMessage(R.string.processing)
        }
    }

    fun getProgressDialog(): CustomProgressDialog {
        return mProgressDialog
    }

    fun getLogoutProgressDialog(): CustomProgressDialog {
        return mLogoutProgressDialog
    }
}
