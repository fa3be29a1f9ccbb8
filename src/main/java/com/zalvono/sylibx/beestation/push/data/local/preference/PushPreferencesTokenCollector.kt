package com.zalvono.sylibx.beestation.push.data.local.preference

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.FlowCollector

internal class PushPreferencesTokenCollector<T>(
    private val unsafeFlow: FlowCollector<String?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unchecked cast: a non-Preferences value throws ClassCastException. Emits null when
        // "provider_token" is unset.
        val value = value as Preferences
        unsafeFlow.emit(
            value = value[stringPreferencesKey("provider_token")]
        )
    }
}
