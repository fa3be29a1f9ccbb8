package com.zalvono.bee.cam.ui.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import com.zalvono.dscam.activities.MainActivity
import com.zalvono.sylibx.beestation.auth.BSAuthManager
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.switchaccount.core.ui.activity.AbstractSwitchLoginPortalActivity
import com.zalvono.sylibx.switchaccount.core.ui.viewmodel.LoginViewModel

/**
 * The login portal: the recommended saved account in one tap, "log in" (the login form) and "log in
 * to another account" (all connections). A login opens the main page. Started with a web login's
 * redirect (forwarded by the start), it finishes that login.
 */
class BCAuthActivity : AbstractSwitchLoginPortalActivity() {
    private val viewModel: BCLoginViewModel by viewModels()

    override fun getLoginViewModel(): LoginViewModel = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_LOGOUT, false)) {
            viewModel.currentLoginData?.let(viewModel::logout)
        }
        if (savedInstanceState == null && BSAuthManager.isNeedRedirect(intent)) {
            viewModel.finishWebLogin(intent.data!!)
        }
        viewModel.logoutResult.observe(this) { showRecommendLoginData() }
    }

    override fun onLoginSuccess(authVo: AuthVo, loginData: LoginData) {
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    companion object {
        private const val EXTRA_FROM_LAUNCH = "from_launch"
        private const val EXTRA_LOGOUT = "logout"

        @JvmStatic
        fun createIntent(context: Context, fromLaunch: Boolean): Intent =
            Intent(context, BCAuthActivity::class.java).putExtra(EXTRA_FROM_LAUNCH, fromLaunch)

        /** The main page's logout: ends the session of the account in use (kept as a saved account) and shows the portal. */
        @JvmStatic
        fun createLogoutIntent(context: Context): Intent =
            Intent(context, BCAuthActivity::class.java).putExtra(EXTRA_LOGOUT, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}
