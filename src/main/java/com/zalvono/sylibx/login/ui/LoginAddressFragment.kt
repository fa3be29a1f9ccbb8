/*
 * Collects the server address for login and checks it through the activity-scoped
 * BaseLoginViewModel, which other login screens share. When the address passes, it starts a
 * web-login support check. onCreateView inflates the binding and applies the optional ui_constant
 * argument. onActivityCreated then wires listeners and LiveData observers, so the binding must
 * already exist when it runs. Every submission goes through onNextClick, which is reached from the
 * next button, from a forced HTTPS redirect, or once automatically when the address was prefilled.
 */
package com.zalvono.sylibx.login.ui

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalvono.sylib.data.SynoURL
import com.zalvono.sylibx.login.ui.constant.ILoginUiConstant
import com.zalvono.sylibx.login.ui.databinding.FragmentLoginAddressBinding
import com.zalvono.sylibx.login.ui.util.UiConstantHelper
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel

internal class LoginAddressFragment : Fragment() {
    private lateinit var binding: FragmentLoginAddressBinding
    private val viewModel: BaseLoginViewModel by activityViewModels()
    /**
     * Read lazily from the arguments under ui_constant; it stays null when there are no arguments
     * or no such entry, and then no UI constants are applied.
     */
    private val uiConstant: ILoginUiConstant? by lazy {
        arguments?.let {
            // API 33 and later use the type-checked getParcelable overload; older releases fall
            // back to the untyped, deprecated one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("ui_constant", ILoginUiConstant::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable("ui_constant")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_login_address, container, false)
        uiConstant?.let {
            UiConstantHelper.attach(it, binding)
        }
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? AppCompatActivity)?.supportActionBar?.setHomeAsUpIndicator(
            R.drawable.ic_close
        )
        binding.viewModel = viewModel

        binding.address.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any edit clears the error set by onNextClick, so the message goes away as soon
                // as the user starts correcting the address.
                binding.addressLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        binding.next.setOnClickListener {
            // Passes the fragment's root view, not the button; onNextClick uses it only for its
            // window token when hiding the keyboard.
            onNextClick(view)
        }
        binding.addressLayout.setEndIconOnClickListener {
            (requireActivity() as? BaseLoginActivity)?.clickSearchLan(view)
        }

        // The search-LAN end icon follows the support flag, but it stays hidden while the address
        // was filled in automatically, matching the check further down.
        viewModel.isSupportSearchLan.observe(viewLifecycleOwner) {
            if (viewModel.isAutoInputAddress) {
                return@observe
            }
            binding.addressLayout.setEndIconVisible(it == true)
        }

        viewModel.forceRedirectToHttps.observe(viewLifecycleOwner) {
            // When the server demands HTTPS, the HTTPS flag is switched on and the address is
            // resubmitted through the next button, so the check runs again.
            if (it == true) {
                viewModel.isHttps.set(true)
                onNextClick(binding.next)
            }
        }

        if (viewModel.isAutoInputAddress) {
            binding.addressLayout.setEndIconVisible(false)
        }

        // Start the web login check once when the address was filled in automatically
        if (viewModel.isAutoInputAddress && !viewModel.isAutoWebLoginCheckStarted) {
            // The flag lives in the activity-scoped view model and is set before the call, so
            // recreating this fragment's view does not start the check again.
            viewModel.isAutoWebLoginCheckStarted = true
            onNextClick(null)
        }
    }

    /**
     * A null view skips hiding the keyboard; the automatic start passes null.
     */
    private fun onNextClick(view: View?) {
        val errorMessage = viewModel.validateAddressAndGetMessage()
        if (errorMessage != null) {
            // On a validation failure, the message is shown on the layout, focus moves there and
            // no check is started.
            binding.addressLayout.error = errorMessage
            binding.addressLayout.requestFocus()
            return
        }

        if (view != null) {
            val imm =
                view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        SynoURL.handleAddressUnfocus(binding.address, binding.httpsSwitch)
        viewModel.startCheckSupportWebLogin()
    }
}
