/*
 * Shows the account sign-in step and shares the activity-scoped BaseLoginViewModel with the
 * address step, so the address entered earlier appears in the header. onCreateView inflates the
 * binding, and onActivityCreated then wires it. Editing the account clears its error, the button
 * starts login, and OTP errors from the view model are passed to OtpUtil. The header string holds
 * a {0} placeholder that is replaced by the address. That address is then drawn in the primary
 * colour at medium weight by a nested TypefaceSpan subclass.
 */
package com.zalvono.sylibx.login.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalvono.sylibx.login.ui.databinding.FragmentLoginDsm6Binding
import com.zalvono.sylibx.login.ui.util.OtpUtil
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel
import com.zalvono.sylibx.webapi.extension.require

internal class LoginDsm6Fragment : Fragment() {
    private lateinit var binding: FragmentLoginDsm6Binding
    private val viewModel: BaseLoginViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers this fragment to take part in the host activity's options menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_login_dsm_6, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? AppCompatActivity)?.supportActionBar?.setHomeAsUpIndicator(
            R.drawable.ic_back
        )
        binding.viewModel = viewModel

        binding.account.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                binding.accountLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        binding.loginButton.setOnClickListener { onLoginClick(it) }

        // A null value means no OTP error is pending and is ignored. Otherwise the exception and
        // the trust-device support flag go to OtpUtil together with the host activity.
        viewModel.otpException.observe(viewLifecycleOwner) { e: BaseLoginViewModel.OtpException? ->
            if (e == null) {
                return@observe
            }
            OtpUtil.handleOtpError(
                activity.require(),
                e.exception,
                e.isSupportTrustDevice
            )
        }

        // The address is read once here; later changes to it do not redraw the header.
        updateDescWithUrlSpannable(viewModel.address.get())
    }

    private fun updateDescWithUrlSpannable(url: String?) {
        // Without an address, the header keeps the text from the layout.
        url ?: return
        val fullMessage: String = getString(R.string.sign_in_dsm6_header_desc)
        // Indices are taken before replacement, which still holds afterwards because text before
        // the first placeholder is unchanged. For example, "Sign in to {0}" with "nas.local" gives
        // start 11 and end 20. Only the first placeholder is spanned.
        val urlStartIndex = fullMessage.indexOf("{0}")
        val urlEndIndex: Int = urlStartIndex + url.length
        val spannableStringBuilder = SpannableStringBuilder(fullMessage.replace("{0}", url))

        // Apply color span
        val primaryColor = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        // Exclusive on both ends, so text later inserted at either edge would not take the colour.
        spannableStringBuilder.setSpan(
            ForegroundColorSpan(primaryColor),
            urlStartIndex,
            urlEndIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Apply medium weight typeface span
        spannableStringBuilder.setSpan(
            MediumWeightTypeFaceSpan(),
            urlStartIndex,
            urlEndIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding.signInHeaderDesc.text = spannableStringBuilder
    }

    private fun onLoginClick(view: View?) {
        val errorMessage = viewModel.validateAccountAndGetMessage()
        // A validation failure shows the message on the account field, moves focus there and does
        // not start login.
        if (errorMessage != null) {
            binding.accountLayout.error = errorMessage
            binding.accountLayout.requestFocus()
            return
        }

        // Here the view is the login button, so its window token is used to hide the keyboard.
        if (view != null) {
            val imm = view.context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        viewModel.startLogin()
    }

    @VisibleForTesting
    fun testGetBaseLoginViewModel(): BaseLoginViewModel {
        return viewModel
    }

    /**
     * The cast selects the family-name constructor with no family. Both overrides replace the
     * typeface, so measuring and drawing use the same medium weight and widths match what is
     * drawn.
     */
    private class MediumWeightTypeFaceSpan : TypefaceSpan(null as String?) {
        override fun updateDrawState(textPaint: TextPaint) {
            applyCustomTypeFace(textPaint)
        }

        override fun updateMeasureState(paint: TextPaint) {
            applyCustomTypeFace(paint)
        }

        companion object {
            private fun applyCustomTypeFace(paint: Paint) {
                val weight = 500
                val italic = false
                // This Typeface.create overload needs API 28. With a null base it gives the
                // default family at weight 500, not italic, and any bold or italic style already
                // on the paint is dropped.
                paint.typeface = Typeface.create(null, weight, italic)
            }
        }
    }
}
