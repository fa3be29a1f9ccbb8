package com.zalvono.sylibx.switchaccount.core.ui.viewmodel

import android.app.Application

/** The login portal's view model: the switch-account logins, recovering the recommended account. */
abstract class LoginViewModel(application: Application) : SwitchLoginViewModel(application)
