/*
 * Looks up the account step's views by id. Assigning a view model fills the account and password
 * fields from it, makes later typing write back, and keeps the login button enabled except while
 * isProcessing is true. The header text view is only exposed here; the binding never writes to it.
 */
package com.zalvono.sylibx.login.ui.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.databinding.DataBindingComponent
import androidx.databinding.PlainDataBinding
import com.google.android.material.textfield.TextInputLayout
import com.zalvono.sylibx.login.ui.R
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel

/**
 * Data binding of fragment_login_dsm_6 (written out, not generated; DataBinderMapperImpl hands it
 * out): account and password are bound both ways to the view model, the login button is off while
 * isProcessing.
 */
class FragmentLoginDsm6Binding(bindingComponent: DataBindingComponent?, root: View) :
    PlainDataBinding(bindingComponent, root) {
    @JvmField val account: EditText = root.findViewById(R.id.account)
    @JvmField val accountLayout: TextInputLayout = root.findViewById(R.id.account_layout)
    @JvmField val password: EditText = root.findViewById(R.id.password)
    @JvmField val loginButton: Button = root.findViewById(R.id.login_button)
    @JvmField val signInHeaderDesc: TextView = root.findViewById(R.id.sign_in_header_desc)

    var viewModel: BaseLoginViewModel? = null
        set(value) {
            // A null is ignored, and each non-null assignment adds another set of watchers and
            // callbacks.
            field = value ?: return
            // The fields are filled before the watchers are attached, so restoring them does not
            // echo back into the model.
            account.setText(value.account.get())
            password.setText(value.password.get())
            account.doAfterTextChanged { value.account.set(it.toString()) }
            password.doAfterTextChanged { value.password.set(it.toString()) }
            // Using != true treats a null value as idle, so the button stays enabled until a check
            // or login sets processing.
            value.isProcessing().onChange { loginButton.isEnabled = value.isProcessing().get() != true }
            // Applies the current state once, since the callback fires only on later changes.
            loginButton.isEnabled = value.isProcessing().get() != true
        }
}
