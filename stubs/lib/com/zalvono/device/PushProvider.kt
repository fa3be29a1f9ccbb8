/*
 * Stand-in for the push provider, the outside service that a phone registers with to receive
 * notifications, which cannot be had here. It hands the app this install's registration token: a
 * random one made at the first request and the same one after, until the app's data is cleared.
 * Nothing is ever pushed through it.
 */
package com.zalvono.device

import android.content.Context
import java.util.UUID

object PushProvider {
    private const val PREF_NAME = "push_provider"
    private const val KEY_TOKEN = "token"

    /** This install's registration token, the target the station sends its notifications to. */
    @JvmStatic
    fun getToken(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_TOKEN, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_TOKEN, it).apply() }
    }
}
