/*
 * Asks once for consent and keeps the answer in the private preferences "gdpr_helper".
 * checkAgreement reads the stored answer and calls the activity back at once if the user agreed.
 * Otherwise it shows an AgreementDialogFragment whose arguments carry the caller's bundle and the
 * usage-data flag. Agreeing saves both flags and calls the activity back with fromDialog true, and
 * disagreeing finishes the activity. The activity must implement Callbacks, or the cast throws
 * ClassCastException.
 */
package com.zalvono.sylibx.gdprhelper

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zalvono.sylibx.gdprhelper.R

/** Consent to the terms of use and to usage-data collection, asked once and stored. */
object GDPRHelper {
    private const val PREF_NAME = "gdpr_helper"
    private const val KEY_AGREED = "agreed"
    private const val KEY_AGREE_UDC = "agree_udc"
    private const val DIALOG_TAG = "gdpr_agreement"

    interface Callbacks {
        fun onGDPRAgreed(fromDialog: Boolean, info: AgreementInfo, bundle: Bundle?)
    }

    @JvmStatic
    fun getAgreementInfo(context: Context): AgreementInfo {
        val pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Missing keys read as false, so a user who was never asked counts as not agreed.
        return AgreementInfo(pref.getBoolean(KEY_AGREED, false), pref.getBoolean(KEY_AGREE_UDC, false))
    }

    /**
     * Calls [Callbacks.onGDPRAgreed] on [activity] at once when the user has already agreed; else shows the
     * agreement dialog (with the usage-data choice when [showUdc]) and calls back once the user agrees.
     */
    @JvmStatic
    fun checkAgreement(activity: Activity, fragmentManager: FragmentManager, bundle: Bundle?, showUdc: Boolean) {
        val info = getAgreementInfo(activity)
        if (info.isAgreed) {
            (activity as Callbacks).onGDPRAgreed(false, info, bundle)
            return
        }
        // A dialog already held by the fragment manager under this tag is not shown a second time.
        if (fragmentManager.findFragmentByTag(DIALOG_TAG) != null) return
        AgreementDialogFragment().apply {
            arguments = Bundle().apply {
                putBundle(AgreementDialogFragment.ARG_BUNDLE, bundle)
                putBoolean(AgreementDialogFragment.ARG_SHOW_UDC, showUdc)
            }
        }.show(fragmentManager, DIALOG_TAG)
    }

    /**
     * apply() writes in the background; the returned info is built from the arguments, not read
     * back from storage.
     */
    private fun saveAgreement(context: Context, agreeUdc: Boolean): AgreementInfo {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_AGREED, true)
            .putBoolean(KEY_AGREE_UDC, agreeUdc)
            .apply()
        return AgreementInfo(true, agreeUdc)
    }

    class AgreementDialogFragment : DialogFragment() {
        companion object {
            const val ARG_BUNDLE = "bundle"
            const val ARG_SHOW_UDC = "show_udc"
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = requireArguments()
            // With cancelling off, back presses and outside taps do nothing, so the dialog ends
            // only through one of its two buttons.
            isCancelable = false
            val udc = CheckBox(requireContext()).apply { setText(R.string.gdpr_udc) }
            val builder = AlertDialog.Builder(requireContext())
                .setTitle(R.string.gdpr_title)
                .setMessage(R.string.gdpr_message)
                .setPositiveButton(R.string.gdpr_agree) { _, _ ->
                    val activity = requireActivity()
                    // The usage-data choice counts only when the checkbox was offered. With
                    // showUdc false, false is saved whatever the hidden checkbox holds.
                    val info = saveAgreement(activity, args.getBoolean(ARG_SHOW_UDC) && udc.isChecked)
                    (activity as Callbacks).onGDPRAgreed(true, info, args.getBundle(ARG_BUNDLE))
                }
                .setNegativeButton(R.string.gdpr_disagree) { _, _ -> requireActivity().finish() }
            // The checkbox is only added as the dialog's view when the choice is offered.
            if (args.getBoolean(ARG_SHOW_UDC)) builder.setView(udc)
            return builder.create()
        }
    }
}
