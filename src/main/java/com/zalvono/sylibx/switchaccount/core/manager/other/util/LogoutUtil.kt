package com.zalvono.sylibx.switchaccount.core.manager.other.util

import android.content.Context
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.zalvono.sylibx.login.WebApiLoginManager
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.manager.other.model.CookieData
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.EncryptedSharedPrefsCookiePersistor
import com.zalvono.sylibx.webapi.util.CookieUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Logs out a saved account that is not in use, with its saved session. */
object LogoutUtil {
    /**
     * Ends the session on the station (SYNO.API.Auth logout) and clears the account's cookies and API
     * table; [callback] hears on the scope's thread whether the station took the logout.
     */
    fun doLogout(
        record: HistoryRecord,
        cookieData: CookieData,
        context: Context,
        scope: CoroutineScope,
        callback: (Boolean) -> Unit,
    ) {
        val cookieJar = PersistentCookieJar(
            SetCookieCache(),
            EncryptedSharedPrefsCookiePersistor(context, CookieUtil.getCookieName(cookieData.originUrl, record.account, context))
        )
        cookieJar.saveFromResponse(cookieData.realUrl, cookieData.cookies)
        val connectionManager = ConnectionManager(context, cookieData.originUrl, record.account, record.userInputAddress, cookieJar)
        scope.launch {
            val isSuccess = try {
                WebApiLoginManager(context, connectionManager).logout(SynoLoginUtil.getAuthSessionName(context))
            } catch (e: Exception) {
                false
            }
            connectionManager.clearData()
            callback(isSuccess)
        }
    }
}
