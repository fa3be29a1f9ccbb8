/*
 * Keeps a login button enabled only while both the address field and the account field hold text.
 * The state is set once at the start, then a watcher on each field recomputes it after every edit.
 */
package com.zalvono.sylibx.switchaccount.core.ui.util

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

object LoginUIUtil {

    fun setTextChangeListener(addressText: TextView, accountText: TextView, loginBtn: View) {
        setLoginBtnEnable(addressText, accountText, loginBtn)

        // Each field gets its own watcher, and each call adds another pair, so calling this again
        // on the same views stacks the listeners.
        addressText.addTextChangedListener(getTextWatcher(addressText, accountText, loginBtn))
        accountText.addTextChangedListener(getTextWatcher(addressText, accountText, loginBtn))
    }

    private fun getTextWatcher(
        addressText: TextView,
        accountText: TextView,
        loginBtn: View,
    ): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                setLoginBtnEnable(addressText, accountText, loginBtn)
            }
        }
    }

    internal fun setLoginBtnEnable(addressText: TextView, accountText: TextView, loginBtn: View) {
        // Whitespace counts as text, so a field that holds only spaces still enables the button.
        loginBtn.isEnabled = addressText.text.isNotEmpty() && accountText.text.isNotEmpty()
    }
}
