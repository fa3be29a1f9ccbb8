package com.zalvono.sylibx.webapi

import android.content.Context
import com.google.gson.Gson
import com.zalvono.sylibx.apivo.vo.ApiInfoVo

/**
 * The last queried API table of each connection, kept in SharedPreferences under the connection's
 * cookie name. An entry older than a day is no longer valid, so the table is queried again.
 */
object WebApiInfoCache {
    private const val PREFERENCE_NAME = "webapi_info_cache"
    private const val VALID_MILLIS = 24 * 60 * 60 * 1000L

    class Entry(val time: Long, val webApiInfo: Map<String, ApiInfoVo>) {
        val isValid: Boolean
            get() = System.currentTimeMillis() - time in 0 until VALID_MILLIS
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    fun get(context: Context, key: String): Entry? {
        val json = preferences(context).getString(key, null) ?: return null
        return Gson().fromJson(json, Entry::class.java)
    }

    fun set(context: Context, key: String, webApiInfo: Map<String, ApiInfoVo>) {
        preferences(context).edit().putString(key, Gson().toJson(Entry(System.currentTimeMillis(), webApiInfo))).apply()
    }

    fun remove(context: Context, key: String) {
        preferences(context).edit().remove(key).apply()
    }
}
