/*
 * Stores failed logouts as JSON strings in the "retry_logout" preferences, so a second add for the
 * same login replaces the first and resets its count to 0. Gson gets adapters that write HttpUrl
 * as its string and read it back, giving null for a string that does not parse. getAll returns
 * every readable record, and recordRetryLogoutFail rewrites one with its count raised by one.
 */
package com.zalvono.sylibx.login.logout

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.zalvono.sylibx.login.model.LoginData
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The queue of logouts to retry, one record per address, account and HTTPS, kept as JSON in
 * SharedPreferences. A record is a snapshot of the login taken when it is added, without password.
 */
class RetryLogoutRepository(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    private val gson = GsonBuilder()
        .registerTypeAdapter(HttpUrl::class.java, JsonSerializer<HttpUrl> { url, _, _ -> JsonPrimitive(url.toString()) })
        .registerTypeAdapter(HttpUrl::class.java, JsonDeserializer { json, _, _ -> json.asString.toHttpUrlOrNull() })
        .create()

    /**
     * A value that is not a string or fails to parse is skipped rather than thrown.
     */
    fun getAll(): List<RetryLogoutData> = preferences.all.values.mapNotNull { value ->
        runCatching { gson.fromJson(value as String, RetryLogoutData::class.java) }.getOrNull()
    }

    fun add(loginData: LoginData, authenticatorId: String?) {
        save(RetryLogoutData(loginData.copy(password = null, otpCode = null), 0, authenticatorId))
    }

    fun remove(loginData: LoginData) {
        preferences.edit().remove(key(loginData)).apply()
    }

    fun recordRetryLogoutFail(data: RetryLogoutData) {
        // For example, a record at retryTime 2 is saved back at 3 under the same key, replacing
        // the old one.
        save(data.copy(retryTime = data.retryTime + 1))
    }

    private fun save(data: RetryLogoutData) {
        preferences.edit().putString(key(data.loginData), gson.toJson(data)).apply()
    }

    /**
     * For example, address a, account b and HTTPS on give the key "a|b|true".
     */
    private fun key(loginData: LoginData) = "${loginData.userInputAddress}|${loginData.account}|${loginData.isHttps}"

    private companion object {
        const val PREFERENCE_NAME = "retry_logout"
    }
}
