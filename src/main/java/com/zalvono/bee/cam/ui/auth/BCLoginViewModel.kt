package com.zalvono.bee.cam.ui.auth

import android.app.Application
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.ui.viewmodel.ActivityCallBack
import com.zalvono.sylibx.switchaccount.core.ui.viewmodel.LoginViewModel
import com.zalvono.sylibx.sycertificatemanager.ui.activity.AbstractCertificateManageActivity
import com.zalvono.sylibx.webapi.util.CookieUtil

/** The view model of the app's login screens; the account in use is the one BCLoginManager keeps. */
class BCLoginViewModel(application: Application) : LoginViewModel(application) {

    override fun getActivityCallBack(): ActivityCallBack = SCREENS

    override fun getCurrentLoginData(): LoginData? = BCLoginManager.getLoginData(getApplication())

    /** The account becomes the one in use; its session cookies go into its own store, which the app's connection reads. */
    override fun onLoginSuccess(authVo: AuthVo, loginData: LoginData) {
        val context = getApplication<Application>()
        loginData.baseUrl?.let { loginManager.copyCookie(CookieUtil.getCookieName(it, loginData.account, context)) }
        BCLoginManager.saveLogin(context, loginData)
        super.onLoginSuccess(authVo, loginData)
    }

    override fun onBeforeSwitchAccount(onFinish: () -> Unit) {
        BCLoginManager.clearLogin(getApplication())
        super.onBeforeSwitchAccount(onFinish)
    }

    /** Logging out of the account in use leaves it at once, whatever the station answers. */
    override fun logout(loginData: LoginData) {
        if (currentLoginData?.let { HistoryRecord(it, null) == HistoryRecord(loginData, null) } == true) {
            BCLoginManager.clearLogin(getApplication())
        }
        super.logout(loginData)
    }

    private companion object {
        val SCREENS = object : ActivityCallBack {
            override val loginActivityClass = BCLoginActivity::class.java
            override val loginPortalActivityClass = BCAuthActivity::class.java
            override val allConnectionActivityClass = BCAllConnectionActivity::class.java
            override val certificateManageActivityClass = AbstractCertificateManageActivity::class.java
        }
    }
}
