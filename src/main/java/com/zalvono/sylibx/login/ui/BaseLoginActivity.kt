package com.zalvono.sylibx.login.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.ui.constant.DefaultLoginUiConstant
import com.zalvono.sylibx.login.ui.constant.ILoginUiConstant
import com.zalvono.sylibx.login.ui.databinding.ActivityLoginBinding
import com.zalvono.sylibx.login.ui.util.UiConstantHelper
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel

/**
 * The login form: the address step (address and HTTPS), then the station's login page when it offers
 * web login, else the account step (account and password); a 2-step code is asked for when the server
 * wants one. Started with the extra "login_data", the form is filled in from it. A successful login ends the activity with RESULT_OK
 * and the extras "login_data" (LoginData) and "sid_vo" (AuthVo).
 */
abstract class BaseLoginActivity : AppCompatActivity(), OtpInputDialogFragment.OtpDialogCallBack {
    protected abstract fun getViewModel(): BaseLoginViewModel

    protected open val uiConstant: ILoginUiConstant = DefaultLoginUiConstant()

    private lateinit var binding: ActivityLoginBinding
    private var loginFailHandler: ((Exception, LoginData?) -> Unit)? = null

    /** The station's login page; its redirect (with the code) finishes the web login. */
    private val webLoginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val redirect = result.data?.data
        if (result.resultCode == RESULT_OK && redirect != null) getViewModel().finishWebLogin(redirect) else getViewModel().cancelLogin()
    }

    fun setOnLoginFailHandler(handler: (Exception, LoginData?) -> Unit) {
        loginFailHandler = handler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        UiConstantHelper.attach(uiConstant, binding, window)

        val viewModel = getViewModel()
        // The steps ask for BaseLoginViewModel (activityViewModels): they get this activity's one.
        ViewModelProvider(viewModelStore, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = viewModel as T
        })[BaseLoginViewModel::class.java]

        if (savedInstanceState == null) {
            intent.getParcelableExtra<LoginData>(EXTRA_LOGIN_DATA)?.let { loginData ->
                viewModel.address.set(loginData.userInputAddress)
                viewModel.isHttps.set(loginData.isHttps)
                viewModel.account.set(loginData.account)
                viewModel.isAutoInputAddress = loginData.userInputAddress.isNotEmpty()
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.login_container, LoginAddressFragment().apply { arguments = bundleOf("ui_constant" to uiConstant) })
                .commit()
        }

        viewModel.webLoginChecked.observe(this) { isSupportWebLogin ->
            if (isSupportWebLogin == false) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.login_container, LoginDsm6Fragment())
                    .addToBackStack(null)
                    .commit()
            } else if (isSupportWebLogin == true) {
                viewModel.launchWebLogin(webLoginLauncher)
            }
        }
        observeSuggestConn(this, viewModel)
        viewModel.loginException.observe(this) { fail ->
            fail ?: return@observe
            loginFailHandler?.invoke(fail.exception, fail.loginData)
        }
        viewModel.authResult.observe(this) { result ->
            result ?: return@observe
            onLoginSuccess(result.first, result.second)
        }
    }

    /** Hands the login back to the screen that asked for it. */
    protected open fun onLoginSuccess(authVo: AuthVo, loginData: LoginData) {
        setResult(RESULT_OK, Intent().putExtra(EXTRA_LOGIN_DATA, loginData).putExtra(EXTRA_SID_VO, authVo))
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        @Suppress("DEPRECATION")
        onBackPressed()
        return true
    }

    /** The address step's search for stations on the local network; offered only where isSupportSearchLan is set. */
    open fun clickSearchLan(view: View?) {}

    /** Logs in again as the login the code was asked for, with the code. */
    override fun onOtpTextInput(input: String, isTrust: Boolean) {
        getViewModel().otpException.value?.loginData?.let {
            getViewModel().startLogin(it.apply { otpCode = input; isTrustDevice = isTrust })
        }
    }

    override fun onOtpCancel() {
        getViewModel().cancelLogin()
    }

    companion object {
        const val EXTRA_LOGIN_DATA = "login_data"
        const val EXTRA_SID_VO = "sid_vo"

        /** Shows the address the station suggests; the user accepts it or keeps the one given. */
        internal fun observeSuggestConn(activity: AppCompatActivity, viewModel: BaseLoginViewModel) {
            viewModel.suggestConn.observe(activity) { suggestion ->
                suggestion ?: return@observe
                AlertDialog.Builder(activity)
                    .setTitle(R.string.login_suggest_conn_title)
                    .setMessage(activity.getString(R.string.login_suggest_conn_message, suggestion.third))
                    .setPositiveButton(R.string.login_suggest_conn_accept) { _, _ -> viewModel.acceptSuggestConn(suggestion) }
                    .setNegativeButton(R.string.login_suggest_conn_deny) { _, _ -> viewModel.denySuggestConn(suggestion) }
                    .setCancelable(false)
                    .show()
            }
        }
    }
}
