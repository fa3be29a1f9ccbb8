/*
 * Finds the address step's views by id once. When a view model is assigned, it copies the address
 * and HTTPS state into the views, then wires both directions: typing and toggling write to the
 * model, a changed isHttps moves the switch, and a change in isProcessing shows the progress bar
 * and disables Next. The onChange helper, which the account step's binding also uses, wraps a
 * plain callback around an Observable.
 */
package com.zalvono.sylibx.login.ui.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.doAfterTextChanged
import androidx.databinding.DataBindingComponent
import androidx.databinding.Observable
import androidx.databinding.PlainDataBinding
import com.google.android.material.textfield.TextInputLayout
import com.zalvono.sylibx.login.ui.R
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel

/**
 * Data binding of fragment_login_address (written out, not generated; DataBinderMapperImpl hands it
 * out): the address and HTTPS switch are bound both ways to the view model, the progress bar and the
 * Next button follow isProcessing.
 */
class FragmentLoginAddressBinding(bindingComponent: DataBindingComponent?, root: View) :
    PlainDataBinding(bindingComponent, root) {
    /**
     * The fields are typed non-null, so a layout missing one of these ids throws while the binding
     * is built.
     */
    @JvmField val address: EditText = root.findViewById(R.id.address)
    @JvmField val addressLayout: TextInputLayout = root.findViewById(R.id.address_layout)
    @JvmField val next: Button = root.findViewById(R.id.next)
    @JvmField val httpsSwitch: SwitchCompat = root.findViewById(R.id.https_switch)
    @JvmField val guestSwitch: SwitchCompat = root.findViewById(R.id.guest_switch)
    @JvmField val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)

    /**
     * Assign once: a null is ignored and keeps the earlier model, and every assignment adds
     * listeners that are never removed.
     */
    var viewModel: BaseLoginViewModel? = null
        set(value) {
            field = value ?: return
            // The views are filled before the watchers are attached, so this setText does not
            // write back into the model.
            address.setText(value.address.get())
            httpsSwitch.isChecked = value.isHttps.get()
            address.doAfterTextChanged { value.address.set(it.toString()) }
            httpsSwitch.setOnCheckedChangeListener { _, isChecked -> value.isHttps.set(isChecked) }
            // This does not loop with the listener above, because the observable notifies only on
            // a changed value and the switch only on a changed state.
            value.isHttps.onChange { httpsSwitch.isChecked = value.isHttps.get() }
            // A null value counts as not processing.
            value.isProcessing().onChange { showProcessing(value.isProcessing().get() == true) }
            // Applies the current state once, because onChange fires only on later changes.
            showProcessing(value.isProcessing().get() == true)
        }

    private fun showProcessing(isProcessing: Boolean) {
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift.
        progressBar.visibility = if (isProcessing) View.VISIBLE else View.INVISIBLE
        next.isEnabled = !isProcessing
    }
}

/** Runs action whenever the observable changes (on the thread that changed it). */
internal fun Observable.onChange(action: () -> Unit) {
    // The callback is not returned, so it cannot be removed and lasts as long as the observable.
    addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) = action()
    })
}
