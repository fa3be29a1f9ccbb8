/*
 * Lets the switch-account screens open the app's own activities, which the app supplies as
 * classes.
 */
package com.zalvono.sylibx.switchaccount.core.ui.viewmodel

import android.app.Activity
import com.zalvono.sylibx.login.ui.BaseLoginActivity
import com.zalvono.sylibx.sycertificatemanager.ui.activity.AbstractCertificateManageActivity

/** The app's screens that the switch-account screens open. */
interface ActivityCallBack {
    val loginActivityClass: Class<out BaseLoginActivity>
    val loginPortalActivityClass: Class<out Activity>
    val allConnectionActivityClass: Class<out Activity>
    /**
     * This bound is narrower than the portal and all-connections classes, which may be any
     * Activity.
     */
    val certificateManageActivityClass: Class<out AbstractCertificateManageActivity>
}
