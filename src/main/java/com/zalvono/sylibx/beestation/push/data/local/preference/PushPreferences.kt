package com.zalvono.sylibx.beestation.push.data.local.preference

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The push preferences, kept in DataStore: the token the push provider handed the app. */
internal class PushPreferences private constructor(private val dataStore: DataStore<Preferences>) {

    /** The stored provider token, null until one is stored. */
    val providerToken: Flow<String?> = flow { dataStore.data.collect(PushPreferencesTokenCollector(this)) }

    suspend fun setProviderToken(token: String) {
        dataStore.edit { it[KEY_PROVIDER_TOKEN] = token }
    }

    companion object {
        internal val KEY_PROVIDER_TOKEN = stringPreferencesKey("provider_token")

        // one DataStore per file in a process
        private var instance: PushPreferences? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PushPreferences = instance ?: PushPreferences(
            PreferenceDataStoreFactory.create { context.applicationContext.preferencesDataStoreFile("push_preferences") },
        ).also { instance = it }
    }
}
