package com.zalvono.sylibx.switchaccount.core.ui.viewmodel

import android.content.Context
import com.zalvono.sylibx.webapi.ConnectionManager
import okhttp3.HttpUrl

/** A connection to a station without an account, for asking whether it is online. */
class ConnectionManagerImpl(httpUrl: HttpUrl, context: Context) :
    ConnectionManager(context, httpUrl, "", httpUrl.host)
