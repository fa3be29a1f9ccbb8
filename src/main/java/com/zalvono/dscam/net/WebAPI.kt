package com.zalvono.dscam.net

import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.dscam.misc.App
import okhttp3.HttpUrl

/** The app's connection to the current server: the one the logged-in account reaches. */
class WebAPI private constructor() {
    /** The current server's base URL, or null when nobody is logged in. */
    val httpUrl: HttpUrl?
        get() = BCLoginManager.getLoginData(App.getContext())?.baseUrl

    companion object {
        private val instance = WebAPI()

        @JvmStatic
        fun getInstance(): WebAPI = instance
    }
}
