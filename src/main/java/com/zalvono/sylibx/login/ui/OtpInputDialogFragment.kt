/*
 * Builds the code dialog in code from the arguments set by newInstance: a digits-only field and a
 * trust checkbox stacked in a padded vertical layout under the title and message. OK passes the
 * trimmed code and the checkbox state to the hosting activity, while Cancel, back or a tap outside
 * reports a cancel. The callback is looked up again on every click, so a host that does not
 * implement it receives nothing.
 */
package com.zalvono.sylibx.login.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/**
 * Asks for the 2-step code, with "trust this device" when the server supports it. The answer goes to
 * the activity, which implements OtpDialogCallBack.
 */
class OtpInputDialogFragment : DialogFragment() {

    interface OtpDialogCallBack {
        fun onOtpTextInput(input: String, isTrust: Boolean)

        fun onOtpCancel()
    }

    /**
     * Read afresh on each use, so it follows the activity after a re-creation; it is null when the
     * activity does not implement the interface, and the answer is then dropped.
     */
    private val callBack get() = activity as? OtpDialogCallBack

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val codeText = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setHint(R.string.login_otp_hint)
        }
        val trustBox = CheckBox(context).apply {
            setText(R.string.login_otp_trust_device)
            // requireArguments throws when the fragment was created without newInstance; an absent
            // flag reads as false and hides the box.
            visibility = if (requireArguments().getBoolean(ARG_TRUST_DEVICE)) View.VISIBLE else View.GONE
        }
        // Turns 20 dp into pixels and truncates, so at density 2.75 this is 55 px.
        val padding = (20 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, 0, padding, 0)
            addView(codeText)
            addView(trustBox)
        }
        return AlertDialog.Builder(context)
            .setTitle(R.string.login_otp_title)
            .setMessage(requireArguments().getString(ARG_MESSAGE))
            .setView(content)
            .setPositiveButton(R.string.login_ok) { _, _ ->
                callBack?.onOtpTextInput(codeText.text.toString().trim(), trustBox.isChecked)
            }
            .setNegativeButton(R.string.login_cancel) { _, _ -> callBack?.onOtpCancel() }
            .create()
    }

    /**
     * Runs for back or a touch outside; a button press dismisses rather than cancels, so the
     * negative button reports its own cancel.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callBack?.onOtpCancel()
    }

    companion object {
        private const val ARG_MESSAGE = "message"
        private const val ARG_TRUST_DEVICE = "trust_device"

        /**
         * The trust flag only controls whether the checkbox is shown; an unchecked or hidden box
         * sends false.
         */
        fun newInstance(message: String, isSupportTrustDevice: Boolean) = OtpInputDialogFragment().apply {
            arguments = bundleOf(ARG_MESSAGE to message, ARG_TRUST_DEVICE to isSupportTrustDevice)
        }
    }
}
