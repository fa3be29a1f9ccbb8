/*
 * Counts the share-history entries for which CookieManager returns non-null cookie data, fetching
 * both singletons with the application context.
 */
package com.zalvono.sylibx.switchaccount.core.manager.other.util

import android.content.Context
import com.zalvono.sylibx.switchaccount.core.history.manager.ShareHistoryManager
import com.zalvono.sylibx.switchaccount.core.manager.CookieManager

object LoginUtil {
    fun getCurrentConnectionCount(context: Context): Int {
        val appContext = context.applicationContext
        val cookieManager = CookieManager.getInstance(appContext)
        val shareHistoryManager = ShareHistoryManager.getInstance(appContext)
        // An empty history gives 0; entries without cookie data are dropped, so three records with
        // one lacking cookies yields 2.
        return shareHistoryManager.getAllHistory().filter {
            cookieManager.getCookieData(it) != null
        }.size
    }
}
