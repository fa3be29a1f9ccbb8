package com.zalvono.bee.cam.ui.auth

import androidx.activity.viewModels
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel
import com.zalvono.sylibx.switchaccount.core.ui.activity.AbstractSwitchLoginActivity
import com.zalvono.sylibx.switchaccount.core.ui.util.ActivityUtil

/** The login form: address and HTTPS, then account and password, then the 2-step code when the station asks. */
class BCLoginActivity : AbstractSwitchLoginActivity() {
    private val viewModel: BCLoginViewModel by viewModels()

    override fun getViewModel(): BaseLoginViewModel = viewModel

    /** Back on a form opened with "logoutWhenBackPress": the account in use is logged out and the portal shown. */
    override fun doLogoutWhenBackPressed() {
        viewModel.currentLoginData?.let(viewModel::logout)
        ActivityUtil.navigateWhenLogout(this, BCAuthActivity::class.java)
    }
}
