/*
 * Applies a login screen's colour, tint and elevation constants to its window and view bindings.
 * Each public attach overload pairs one constant type with one binding. The window overloads first
 * style the system bars, then a binding-specific private setter tints views from the constant's
 * resource IDs. Bar style depends on isNightModeActive and on the constant's concrete type, and
 * only the Eos constant types also repaint the bar colours. Both portal bindings share
 * setLoginFieldsRelatedByUiConstant for their embedded recommended-login view.
 */
package com.zalvono.sylibx.login.ui.util

import android.content.Context
import android.content.res.Configuration
import android.view.Window
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode
import androidx.core.view.WindowInsetsControllerCompat
import com.zalvono.sylibx.login.ui.R
import com.zalvono.sylibx.login.ui.constant.DefaultLoginPortalUiConstant
import com.zalvono.sylibx.login.ui.constant.DefaultLoginUiConstant
import com.zalvono.sylibx.login.ui.constant.EosLoginPortalUiConstant
import com.zalvono.sylibx.login.ui.constant.EosLoginUiConstant
import com.zalvono.sylibx.login.ui.constant.ILoginPortalUiConstant
import com.zalvono.sylibx.login.ui.constant.ILoginUiConstant
import com.zalvono.sylibx.login.ui.constant.IUiConstant
import com.zalvono.sylibx.login.ui.databinding.ActivityLoginBinding
import com.zalvono.sylibx.login.ui.databinding.ActivityLoginPortalBinding
import com.zalvono.sylibx.login.ui.databinding.ActivityLoginPortalEosBinding
import com.zalvono.sylibx.login.ui.databinding.FragmentLoginAddressBinding
import com.zalvono.sylibx.login.ui.databinding.ViewLoginRecommendBinding
import com.zalvono.sylibx.login.ui.ext.getColorByRes
import com.zalvono.sylibx.login.ui.ext.getDimensionOrZero
import com.zalvono.sylibx.login.ui.ext.setBackgroundTintByRes
import com.zalvono.sylibx.login.ui.ext.setIndeterminateTintByRes
import com.zalvono.sylibx.login.ui.ext.setSwitchTint
import com.zalvono.sylibx.login.ui.ext.setTextColorByRes
import com.zalvono.sylibx.login.ui.ext.systemBarsToDark
import com.zalvono.sylibx.login.ui.ext.systemBarsToLight

object UiConstantHelper {

    fun attach(uiConstant: ILoginUiConstant, binding: ActivityLoginBinding, window: Window) {
        setByUiConstant(window, uiConstant)
        setByUiConstant(binding, uiConstant)
    }

    fun attach(uiConstant: EosLoginPortalUiConstant, binding: ActivityLoginPortalEosBinding, window: Window) {
        setByUiConstant(window, uiConstant)
        setByUiConstant(binding, uiConstant)
    }

    fun attach(uiConstant: DefaultLoginPortalUiConstant, binding: ActivityLoginPortalBinding, window: Window) {
        setByUiConstant(window, uiConstant)
        setByUiConstant(binding, uiConstant)
    }

    /**
     * The fragment overload receives no window, so it leaves the system bars as the host activity
     * set them.
     */
    fun attach(uiConstant: ILoginUiConstant, binding: FragmentLoginAddressBinding) {
        setByUiConstant(binding, uiConstant)
    }

    /**
     * Builds a compat insets controller on the decor view and picks dark or light bars by night
     * mode. For Eos constants it then sets both bar colours to the LC15 colour resource.
     */
    private fun setByUiConstant(window: Window, uiConstant: IUiConstant) {
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        val context = window.context
        if (isNightModeActive(context)) setDarkModeByUiConstant(windowInsetsController, uiConstant)
        else setLightModeByUiConstant(windowInsetsController, uiConstant)

        // Any type not listed here, including the two Default types, leaves the status and
        // navigation bar colours unchanged.
        when (uiConstant) {
            is EosLoginUiConstant,
            is EosLoginPortalUiConstant,
            -> {
                val statusBarAndNavigationBarColor = getColorByRes(context, R.color.LC15)
                window.statusBarColor = statusBarAndNavigationBarColor
                window.navigationBarColor = statusBarAndNavigationBarColor
            }

            is DefaultLoginUiConstant,
            is DefaultLoginPortalUiConstant,
            -> Unit
        }
    }

    private fun setDarkModeByUiConstant(
        windowInsetsController: WindowInsetsControllerCompat,
        uiConstant: IUiConstant
    ) {
        // In night mode every listed constant type gets systemBarsToDark. A type that is not
        // listed leaves the controller untouched.
        when (uiConstant) {
            is DefaultLoginUiConstant,
            is EosLoginUiConstant,
            is DefaultLoginPortalUiConstant,
            is EosLoginPortalUiConstant,
            -> systemBarsToDark(windowInsetsController)
        }
    }

    private fun setLightModeByUiConstant(
        windowInsetsController: WindowInsetsControllerCompat,
        uiConstant: IUiConstant
    ) {
        // In day mode DefaultLoginPortalUiConstant still gets systemBarsToDark, so its bar style
        // is the same in both modes. The other three listed types get systemBarsToLight.
        when (uiConstant) {
            is DefaultLoginUiConstant,
            is EosLoginUiConstant,
            is EosLoginPortalUiConstant,
            -> systemBarsToLight(windowInsetsController)

            is DefaultLoginPortalUiConstant -> systemBarsToDark(windowInsetsController)
        }
    }

    /**
     * Only the root and toolbar tints come from the constant here. The address fragment's views
     * are styled separately through the FragmentLoginAddressBinding overload.
     */
    private fun setByUiConstant(binding: ActivityLoginBinding, uiConstant: ILoginUiConstant) {
        binding.root.setBackgroundTintByRes(uiConstant.loginBackgroundColor)
        binding.toolbar.setBackgroundTintByRes(uiConstant.toolbarBackgroundColor)
    }

    /**
     * The default portal only restyles the recommended-login view. Unlike the Eos portal, it does
     * not tint a login button from the constant.
     */
    private fun setByUiConstant(binding: ActivityLoginPortalBinding, uiConstant: DefaultLoginPortalUiConstant) {
        setLoginFieldsRelatedByUiConstant(binding.loginFields, uiConstant, binding.root.context)
    }

    private fun setByUiConstant(binding: ActivityLoginPortalEosBinding, uiConstant: EosLoginPortalUiConstant) {
        binding.loginButton.setBackgroundTintByRes(uiConstant.loginButtonBackgroundColor)
        setLoginFieldsRelatedByUiConstant(binding.loginFields, uiConstant, binding.root.context)
    }

    /**
     * Sets the recommended-login root's background drawable and its elevation, read through
     * getDimensionOrZero from the constant's dimension resource. It then sets one text colour each
     * for the account, address and http views, all from the constant's resource IDs.
     */
    private fun setLoginFieldsRelatedByUiConstant(
        binding: ViewLoginRecommendBinding,
        uiConstant: ILoginPortalUiConstant,
        context: Context
    ) {
        binding.root.run {
            setBackgroundResource(uiConstant.recommendButtonBackground)
            elevation = getDimensionOrZero(context, uiConstant.recommendButtonElevation)
        }
        binding.account.setTextColorByRes(uiConstant.recommendAccountTextColor)
        binding.address.setTextColorByRes(uiConstant.recommendAddressTextColor)
        binding.http.setTextColorByRes(uiConstant.recommendHttpTextColor)
    }

    private fun setByUiConstant(binding: FragmentLoginAddressBinding, uiConstant: ILoginUiConstant) {
        setSwitchByUiConstant(binding, uiConstant)
        setLoginButtonByUiConstant(binding, uiConstant)
        setProgressBarByUiConstant(binding, uiConstant)
    }

    private fun setSwitchByUiConstant(binding: FragmentLoginAddressBinding, uiConstant: ILoginUiConstant) {
        // Each tint is posted to its switch's message queue, so it runs after attach has returned
        // rather than inline. The two switches are queued independently of each other.
        binding.httpsSwitch.post {
            binding.httpsSwitch.setSwitchTint(uiConstant.httpsSwitchButtonThumbColor)
        }
        binding.guestSwitch.post {
            binding.guestSwitch.setSwitchTint(uiConstant.guestSwitchButtonThumbColor)
        }
    }

    private fun setLoginButtonByUiConstant(binding: FragmentLoginAddressBinding, uiConstant: ILoginUiConstant) {
        binding.next.setBackgroundTintByRes(uiConstant.loginButtonBackgroundColor)
    }

    private fun setProgressBarByUiConstant(binding: FragmentLoginAddressBinding, uiConstant: ILoginUiConstant) {
        binding.progressBar.setIndeterminateTintByRes(uiConstant.progressBarTintColor)
    }

    /**
     * An explicit app-wide MODE_NIGHT_NO or MODE_NIGHT_YES decides the result directly. Any other
     * default mode, such as following the system, falls back to the night bits of the context's
     * current configuration.
     */
    private fun isNightModeActive(context: Context): Boolean =
        when (getDefaultNightMode()) {
            MODE_NIGHT_NO -> false
            MODE_NIGHT_YES -> true
            else ->
                when (context.resources.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
                    // A null configuration or any other night value, e.g. UI_MODE_NIGHT_UNDEFINED,
                    // counts as day.
                    Configuration.UI_MODE_NIGHT_YES -> true
                    else -> false
                }
        }
}
