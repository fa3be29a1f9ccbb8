/*
 * Turns a DataStore Preferences flow into a flow of the stored provider token, emitting null while
 * the token is unset.
 */
package com.zalvono.sylibx.beestation.push.data.local.preference

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class PushPreferencesTokenCollector<T>(
    private val collector: FlowCollector<String?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not Preferences throws ClassCastException.
        collector.emit((value as Preferences)[PushPreferences.KEY_PROVIDER_TOKEN])
    }
}
