/*
 * Base login-portal screen driving a LoginViewModel: it offers login, login-to-another and
 * recommended-record actions, shows a progress dialog while the view model is processing, and
 * handles OTP prompts and login failures. The recommended record comes from ShareHistoryManager;
 * recoverable records are restored through recoverConnection, others open the login activity
 * prefilled. OTP errors observed from the view model go to OtpUtil, and this activity, as the OTP
 * dialog callback, retries startLogin with the entered code. The progress callback and dialog
 * manager are created in onCreate and released in onDestroy.
 */
package com.zalvono.sylibx.switchaccount.core.ui.activity

import android.os.Bundle
import androidx.databinding.Observable
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.ui.BaseLoginPortalActivity
import com.zalvono.sylibx.login.ui.OtpInputDialogFragment
import com.zalvono.sylibx.login.ui.util.OtpUtil
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel
import com.zalvono.sylibx.switchaccount.core.history.manager.ShareHistoryManager
import com.zalvono.sylibx.switchaccount.core.manager.ProgressDialogManager
import com.zalvono.sylibx.switchaccount.core.ui.util.ActivityUtil
import com.zalvono.sylibx.switchaccount.core.ui.util.LoginErrorUtil
import com.zalvono.sylibx.switchaccount.core.ui.viewmodel.LoginViewModel
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil

abstract class AbstractSwitchLoginPortalActivity : BaseLoginPortalActivity(),
    OtpInputDialogFragment.OtpDialogCallBack {
    lateinit var mProgressDialogManager: ProgressDialogManager
    private lateinit var isProcessingCallback: Observable.OnPropertyChangedCallback

    /**
     * Delegates to getLoginViewModel, which is why the LoginViewModel cast in
     * recoverRecommendRecordConnection holds.
     */
    override fun getViewModel(): BaseLoginViewModel {
        return getLoginViewModel()
    }

    abstract fun getLoginViewModel(): LoginViewModel

    override fun getRecommendLoginData(): LoginData? {
        // Null when there is no recommended history or toLoginDataOrNull yields null.
        return ShareHistoryManager.getInstance(applicationContext).recommendHistory?.toLoginDataOrNull()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initProgressDialog()


        setOnLoginOtherClickListener {
            onLoginAnotherClick()
        }

        setOnLoginClickListener {
            onLoginClick()
        }

        setOnRecommendClickListener { loginData ->
            onRecommendRecordClick(loginData)
        }

        setOnLoginFailHandler { exception, loginData ->
            onHandleLoginFail(exception, loginData)
        }

        getLoginViewModel().otpException.observe(this) {
            // Null values are skipped so only an actual OTP failure reaches OtpUtil.
            val otpException = it ?: return@observe
            OtpUtil.handleOtpError(
                activity = this,
                exception = otpException.exception,
                isSupportTrustDevice = otpException.isSupportTrustDevice
            )
        }
    }

    override fun onOtpTextInput(input: String, isTrust: Boolean) {
        // Reuses the LoginData stored with the pending OTP exception, setting the code and trust
        // choice on it before retrying; with no pending exception the input is dropped.
        val otpException = getViewModel().otpException.value ?: return

        val otpData = otpException.loginData
        otpData.otpCode = input
        otpData.isTrustDevice = isTrust
        getViewModel().startLogin(otpData)
    }

    override fun onOtpCancel() {
        getLoginViewModel().cancelLogin()
    }

    private fun initProgressDialog() {
        // Must be created before the callback is registered, since onPropertyChanged uses this
        // lateinit manager.
        mProgressDialogManager = ProgressDialogManager(this)

        // The view model may outlive this activity, so the callback is removed at destroy.
        isProcessingCallback = object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable, propertyId: Int) {
                // Reads the current value rather than using propertyId, so any change shows the
                // dialog for true and hides it for false or null.
                val isProcessing = getViewModel().isProcessing().get()
                if (isProcessing == true) {
                    mProgressDialogManager.showProgressDialog()
                } else {
                    mProgressDialogManager.hideProgressDialog()
                }
            }
        }
        getViewModel().isProcessing().addOnPropertyChangedCallback(isProcessingCallback)

        // Cancelling the progress dialog also cancels the login in progress.
        mProgressDialogManager.setProgressDialogCancelListener {
            getViewModel().cancelLogin()
        }
    }

    private fun onLoginAnotherClick() {
        ActivityUtil.navigateToAllConnectionActivity(
            this,
            getLoginViewModel().getActivityCallBack().allConnectionActivityClass
        )
    }

    private fun onLoginClick() {
        ActivityUtil.navigateToLoginActivity(
            this,
            null,
            getLoginViewModel().getActivityCallBack().loginActivityClass
        )
    }

    private fun onRecommendRecordClick(loginData: LoginData?) {
        loginData ?: return

        // Non-recoverable records open the login activity with the record's data; recoverable ones
        // notify onHistoryClick first, then recover the connection directly.
        if (!loginData.isRecoverable()) {
            ActivityUtil.navigateToLoginActivity(
                this,
                loginData,
                getLoginViewModel().getActivityCallBack().loginActivityClass
            )
            return
        }

        onHistoryClick(loginData)
        recoverRecommendRecordConnection(loginData)
    }

    private fun recoverRecommendRecordConnection(loginData: LoginData) {
        (getViewModel() as LoginViewModel).recoverConnection(loginData)
    }

    open fun onHandleLoginFail(exception: Exception, loginData: LoginData?) {
        val certificateManageActivityClass: Class<*>? =
            getLoginViewModel().getActivityCallBack().certificateManageActivityClass
        val loginActivityClass: Class<*>? = getLoginViewModel().getActivityCallBack().loginActivityClass

        // isRecommendRecord is true here; trusting the certificate retries recovery of the same
        // record, and does nothing when loginData is null.
        LoginErrorUtil.showError(
            activity = this,
            exception = exception,
            isQuickConnect = RelayUtil.isQuickConnectId(loginData?.baseUrl?.host),
            isAllowAddNewIP = getLoginViewModel().getCheckResultCode().value == 24577,
            isRecommendRecord = true,
            callBack = object : AbstractCertificateUtil.CallBack {
                override fun trust() {
                    recoverRecommendRecordConnection(loginData ?: return)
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

    override fun onDestroy() {
        super.onDestroy()
        // Removing the callback stops a later isProcessing change from touching this activity's
        // released dialog manager.
        getViewModel().isProcessing().removeOnPropertyChangedCallback(isProcessingCallback)
        mProgressDialogManager.release()
    }

    open fun onCertificateUnTrust() {

    }

    /**
     * No-op hook, called with a recoverable recommended record just before its connection recovery
     * starts.
     */
    open fun onHistoryClick(loginData: LoginData) {

    }
}
