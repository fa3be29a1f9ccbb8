package com.zalvono.sylibx.login.ui.util

import androidx.fragment.app.FragmentActivity
import com.zalvono.sylibx.login.ui.OtpInputDialogFragment
import com.zalvono.sylibx.webapi.throwable.WebApiException

/** Asks for the 2-step code when a login answered with an OTP error (code required, wrong code, 2-step enforced). */
object OtpUtil {
    private const val TAG_OTP_DIALOG = "otp_input_dialog"

    /**
     * Shows the code dialog with the error's message; a dialog still open from the last attempt is
     * replaced. The code goes to the activity's OtpInputDialogFragment.OtpDialogCallBack.
     */
    fun handleOtpError(activity: FragmentActivity, exception: WebApiException, isSupportTrustDevice: Boolean) {
        if (activity.isFinishing) return
        val fragmentManager = activity.supportFragmentManager
        (fragmentManager.findFragmentByTag(TAG_OTP_DIALOG) as? OtpInputDialogFragment)?.dismissAllowingStateLoss()
        OtpInputDialogFragment.newInstance(exception.getMessage(activity), isSupportTrustDevice)
            .show(fragmentManager, TAG_OTP_DIALOG)
    }
}
