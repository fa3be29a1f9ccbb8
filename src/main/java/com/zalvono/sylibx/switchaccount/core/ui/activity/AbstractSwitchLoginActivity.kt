/*
 * Base login screen that requires its view model to be a SwitchLoginViewModel and wires it into
 * the inherited login flow. onCreate registers the login-failure handler and observes the
 * current-leaved flag. The view model's activity callback supplies the portal, certificate-manager
 * and login activity classes used by the dialogs. Subclasses must supply the view model and the
 * back-press logout, and may override the dialog, failure and untrust hooks.
 */
package com.zalvono.sylibx.switchaccount.core.ui.activity

import android.os.Bundle
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.ui.BaseLoginActivity
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel
import com.zalvono.sylibx.switchaccount.core.ui.util.ActivityUtil
import com.zalvono.sylibx.switchaccount.core.ui.util.LoginErrorUtil
import com.zalvono.sylibx.switchaccount.core.ui.viewmodel.SwitchLoginViewModel
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil

abstract class AbstractSwitchLoginActivity : BaseLoginActivity() {
    protected abstract override fun getViewModel(): BaseLoginViewModel

    /**
     * Re-evaluated on each access; it throws when getViewModel returns anything other than a
     * SwitchLoginViewModel, so a misconfigured subclass fails as soon as onCreate reaches the
     * observer.
     */
    protected val switchLoginViewModel: SwitchLoginViewModel
        get() {
            return getViewModel() as? SwitchLoginViewModel
                ?: throw Exception("viewModel must inherit from SwitchLoginViewModel")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setOnLoginFailHandler { exception, loginData ->
            onHandleLoginFail(exception, loginData)
        }

        // Only a true value shows the dialog; false emissions are ignored.
        switchLoginViewModel.isCurrentLeaved().observe(this) {
            if (it) {
                doShowCurrentIsLeavedAlertDialog()
            }
        }
    }

    open fun doShowCurrentIsLeavedAlertDialog() {
        ActivityUtil.showCurrentIsLeavedAlertDialog(
            activity = this,
            loginPortalActivityClass = switchLoginViewModel.getActivityCallBack().loginPortalActivityClass
        )
    }

    open fun onHandleLoginFail(exception: Exception, loginData: LoginData?) {
        val certificateManageActivityClass: Class<*>? =
            switchLoginViewModel.getActivityCallBack().certificateManageActivityClass
        val loginActivityClass: Class<*>? = switchLoginViewModel.getActivityCallBack().loginActivityClass

        // isAllowAddNewIP is true only when the check result code equals 24577, and
        // isRecommendRecord is false here. Trusting the certificate restarts the web-login check;
        // untrust goes to onCertificateUnTrust.
        LoginErrorUtil.showError(
            activity = this,
            exception = exception,
            isQuickConnect = RelayUtil.isQuickConnectId(loginData?.baseUrl?.host),
            isAllowAddNewIP = switchLoginViewModel.getCheckResultCode().value == 24577,
            isRecommendRecord = false,
            callBack = object : AbstractCertificateUtil.CallBack {
                override fun trust() {
                    getViewModel().startCheckSupportWebLogin()
                }

                override fun unTrust() {
                    onCertificateUnTrust()
                }
            },
            loginData = loginData,
            certificateManageActivityClass = certificateManageActivityClass,
            loginActivityClass = loginActivityClass
        )
    }

    override fun onBackPressed() {
        // With the logoutWhenBackPress extra set, back press goes to the subclass and the default
        // handling is skipped; a missing extra counts as false.
        if (intent.getBooleanExtra("logoutWhenBackPress", false)) {
            doLogoutWhenBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    abstract fun doLogoutWhenBackPressed()

    open fun onCertificateUnTrust() {

    }
}
