package com.zalvono.sylibx.switchaccount.core.ui.util

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.ui.BaseLoginActivity
import com.zalvono.sylibx.login.ui.BaseLoginPortalActivity
import com.zalvono.sylibx.switchaccount.core.R

/** Moves between the login portal, the login form and the all-connections screen. */
object ActivityUtil {
    /** Opens the login form, filled in from [loginData] if given; its login comes back as the result of request 32. */
    @Suppress("DEPRECATION")
    fun navigateToLoginActivity(activity: Activity, loginData: LoginData?, loginActivityClass: Class<out Activity>) {
        activity.startActivityForResult(
            Intent(activity, loginActivityClass).putExtra(BaseLoginActivity.EXTRA_LOGIN_DATA, loginData),
            BaseLoginPortalActivity.REQUEST_LOGIN
        )
    }

    fun navigateToAllConnectionActivity(activity: Activity, allConnectionActivityClass: Class<out Activity>) {
        activity.startActivity(Intent(activity, allConnectionActivityClass))
    }

    /** No account is in use any more: the portal replaces every screen of the app. */
    fun navigateWhenLogout(activity: Activity, loginPortalActivityClass: Class<out Activity>) {
        activity.startActivity(
            Intent(activity, loginPortalActivityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    fun navigateToLoginPortalActivity(activity: Activity, loginPortalActivityClass: Class<out Activity>) =
        navigateWhenLogout(activity, loginPortalActivityClass)

    /** The account in use was left for another whose login then failed: OK goes to the portal. */
    fun showCurrentIsLeavedAlertDialog(activity: Activity, loginPortalActivityClass: Class<out Activity>) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.str_current_account_is_leaved)
            .setPositiveButton(R.string.str_ok) { _, _ -> navigateWhenLogout(activity, loginPortalActivityClass) }
            .setCancelable(false)
            .show()
    }
}
