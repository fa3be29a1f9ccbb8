/*
 * Holds the station that a notification history screen shows and exposes it as a read-only
 * StateFlow. The factory builds the view model from the stored login data. The public flow is
 * shared in viewModelScope from the private MutableStateFlow, and each state passes through
 * NotificationHistoryBeeStationCollector.
 */
package com.zalvono.sylibx.beestation.push.presentation.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.dscam.misc.App
import com.zalvono.sylibx.beestation.auth.data.BeeStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/** The notification history's state: the station whose notifications it is. */
internal data class ViewModelState(val beeStation: BeeStation? = null)

internal class NotificationHistoryViewModel(beeStation: BeeStation?) : ViewModel() {
    companion object {
        val FACTORY: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // When getLoginData returns null the station is null; otherwise the login data is
                // wrapped by BeeStation's constructor.
                NotificationHistoryViewModel(beeStation = BCLoginManager.getLoginData(App.getContext())?.let(::BeeStation))
            }
        }
    }

    private val viewModelState = MutableStateFlow(ViewModelState(beeStation = beeStation))

    /**
     * WhileSubscribed(5_000L) keeps the upstream alive for five seconds after the last subscriber
     * leaves, so a quick resubscribe does not restart it; readers see the current station before
     * the upstream emits.
     */
    val beeStation: StateFlow<BeeStation?> = flow { viewModelState.collect(NotificationHistoryBeeStationCollector(this)) }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000L),
            initialValue = viewModelState.value.beeStation,
        )
}
