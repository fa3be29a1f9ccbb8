package com.zalvono.dscam.cameraedit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the instant-search tutorial and the type chooser are open; one for the app, shared by the floating player and its list. */
class InstantSearchController private constructor() {
    private val tutorial = MutableStateFlow(false)
    private val chooser = MutableStateFlow(false)

    val showInstantSearchTutorial: StateFlow<Boolean> = tutorial.asStateFlow()
    val chooseInstantSearchType: StateFlow<Boolean> = chooser.asStateFlow()

    fun showInstantSearchTutorial(show: Boolean) {
        tutorial.value = show
    }

    fun chooseInstantSearchType(choose: Boolean) {
        chooser.value = choose
    }

    companion object {
        private val instance = InstantSearchController()

        @JvmStatic
        fun getInstance(): InstantSearchController = instance
    }
}
