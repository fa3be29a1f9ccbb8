package com.zalvono.sylibx.login.ui.constant

import android.os.Parcelable
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import com.zalvono.sylibx.login.ui.R
import kotlinx.parcelize.Parcelize

/** The look of a login screen (UiConstantHelper applies it): resource ids of its colours and shapes. */
interface IUiConstant

/** The login form's look; handed to its address step as the argument "ui_constant". */
interface ILoginUiConstant : IUiConstant, Parcelable {
    @get:ColorRes val loginBackgroundColor: Int
    @get:ColorRes val toolbarBackgroundColor: Int
    @get:ColorRes val httpsSwitchButtonThumbColor: Int
    @get:ColorRes val guestSwitchButtonThumbColor: Int
    @get:ColorRes val loginButtonBackgroundColor: Int
    @get:ColorRes val progressBarTintColor: Int
}

/** The login portal's look: its card of the recommended account. */
interface ILoginPortalUiConstant : IUiConstant {
    @get:DrawableRes val recommendButtonBackground: Int
    @get:DimenRes val recommendButtonElevation: Int
    @get:ColorRes val recommendAccountTextColor: Int
    @get:ColorRes val recommendAddressTextColor: Int
    @get:ColorRes val recommendHttpTextColor: Int
}

/** A login form's look from its background and accent colours. */
abstract class LoginUiConstant(@ColorRes background: Int, @ColorRes accent: Int) : ILoginUiConstant {
    override val loginBackgroundColor = background
    override val toolbarBackgroundColor = accent
    override val httpsSwitchButtonThumbColor = accent
    override val guestSwitchButtonThumbColor = accent
    override val loginButtonBackgroundColor = accent
    override val progressBarTintColor = accent
}

@Parcelize
class DefaultLoginUiConstant : LoginUiConstant(R.color.login_background, R.color.login_accent)

/** The Eos look: LC15 background and bars, Eos accent. */
@Parcelize
class EosLoginUiConstant : LoginUiConstant(R.color.LC15, R.color.login_eos_accent)

open class DefaultLoginPortalUiConstant : ILoginPortalUiConstant {
    override val recommendButtonBackground get() = R.drawable.login_recommend_background
    override val recommendButtonElevation get() = R.dimen.login_recommend_elevation
    override val recommendAccountTextColor get() = R.color.login_text
    override val recommendAddressTextColor get() = R.color.login_text_secondary
    override val recommendHttpTextColor get() = R.color.login_warning
}

/** The Eos portal: the default card, an Eos login button. */
class EosLoginPortalUiConstant : DefaultLoginPortalUiConstant() {
    @get:ColorRes val loginButtonBackgroundColor get() = R.color.login_eos_accent
}
