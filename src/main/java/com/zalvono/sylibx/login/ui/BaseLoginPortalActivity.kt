package com.zalvono.sylibx.login.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.ui.constant.DefaultLoginPortalUiConstant
import com.zalvono.sylibx.login.ui.databinding.ActivityLoginPortalBinding
import com.zalvono.sylibx.login.ui.util.UiConstantHelper
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel

/**
 * The login portal: a card with the recommended saved account (one tap logs in to it), "log in" for
 * an empty login form, and "log in to another account" while there are saved accounts. A login form
 * started from here for its result (request 32) ends in onLoginSuccess, as a login made here does.
 */
abstract class BaseLoginPortalActivity : AppCompatActivity() {
    abstract fun getViewModel(): BaseLoginViewModel

    open fun getRecommendLoginData(): LoginData? = null

    private lateinit var binding: ActivityLoginPortalBinding
    private var recommendLoginData: LoginData? = null
    private var loginOtherClickListener: (() -> Unit)? = null
    private var loginClickListener: (() -> Unit)? = null
    private var recommendClickListener: ((LoginData?) -> Unit)? = null
    private var loginFailHandler: ((Exception, LoginData?) -> Unit)? = null

    fun setOnLoginOtherClickListener(listener: () -> Unit) {
        loginOtherClickListener = listener
    }

    fun setOnLoginClickListener(listener: () -> Unit) {
        loginClickListener = listener
    }

    fun setOnRecommendClickListener(listener: (LoginData?) -> Unit) {
        recommendClickListener = listener
    }

    fun setOnLoginFailHandler(handler: (Exception, LoginData?) -> Unit) {
        loginFailHandler = handler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginPortalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        UiConstantHelper.attach(DefaultLoginPortalUiConstant(), binding, window)
        binding.loginButton.setOnClickListener { loginClickListener?.invoke() }
        binding.loginOther.setOnClickListener { loginOtherClickListener?.invoke() }
        binding.loginFields.root.setOnClickListener { recommendClickListener?.invoke(recommendLoginData) }
        getViewModel().loginException.observe(this) { fail ->
            fail ?: return@observe
            loginFailHandler?.invoke(fail.exception, fail.loginData)
        }
        getViewModel().authResult.observe(this) { result ->
            result ?: return@observe
            onLoginSuccess(result.first, result.second)
        }
        BaseLoginActivity.observeSuggestConn(this, getViewModel())
    }

    override fun onResume() {
        super.onResume()
        showRecommendLoginData()
    }

    /** Shows the card of the recommended account, or hides it (and "log in to another") when there is none. */
    protected fun showRecommendLoginData() {
        val loginData = getRecommendLoginData()
        recommendLoginData = loginData
        val visibility = if (loginData == null) View.GONE else View.VISIBLE
        binding.loginFields.root.visibility = visibility
        binding.loginOther.visibility = visibility
        loginData ?: return
        binding.loginFields.account.text = loginData.account
        binding.loginFields.address.text = loginData.userInputAddress
        binding.loginFields.http.visibility = if (loginData.isHttps) View.GONE else View.VISIBLE
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_LOGIN || resultCode != RESULT_OK || data == null) return
        val loginData = data.getParcelableExtra<LoginData>(BaseLoginActivity.EXTRA_LOGIN_DATA) ?: return
        val authVo = data.getParcelableExtra<AuthVo>(BaseLoginActivity.EXTRA_SID_VO) ?: return
        getViewModel().onLoginSuccess(authVo, loginData)
    }

    /** A login made here, or handed back by the login form, succeeded. */
    protected open fun onLoginSuccess(authVo: AuthVo, loginData: LoginData) {}

    companion object {
        const val REQUEST_LOGIN = 32
    }
}
