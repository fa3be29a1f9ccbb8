/*
 * Reads boolean feature flags from this app's own manifest meta-data. Each public check names one
 * key and treats a missing key, absent meta-data or an unresolvable package as false, so a flag is
 * on only when declared true.
 */
package com.zalvono.sylibx.switchaccount.core.manager.other.util

import android.content.Context
import android.content.pm.PackageManager

object PackageUtil {
    fun isKeepDeletedHistoryRecord(context: Context): Boolean {
        return getMetaBooleanOrNull(context, "keepDeletedHistoryRecord") ?: false
    }

    fun isSupportMultipleLogin(context: Context): Boolean {
        return getMetaBooleanOrNull(context, "supportMultipleLogin") ?: false
    }

    fun isSupportSwitchAccount(context: Context): Boolean {
        return getMetaBooleanOrNull(context, "supportSwitchAccount") ?: false
    }

    fun isSupportAllConnectionQueryHostname(context: Context): Boolean {
        return getMetaBooleanOrNull(context, "supportAllConnectionQueryHostname") ?: false
    }

    fun isSupportAllConnectionOnlineStatus(context: Context): Boolean {
        return getMetaBooleanOrNull(context, "supportAllConnectionOnlineStatus") ?: false
    }

    /**
     * Returns null rather than false when the key is absent, leaving the default to callers; a
     * NameNotFoundException is printed and also yields null.
     */
    private fun getMetaBooleanOrNull(context: Context, key: String): Boolean? {
        return try {
            val info = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            // The key is checked first because Bundle.getBoolean returns false for a missing key,
            // which would hide its absence.
            if (info.metaData != null && info.metaData.containsKey(key)) {
                info.metaData?.getBoolean(key)
            } else {
                null
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }
}
