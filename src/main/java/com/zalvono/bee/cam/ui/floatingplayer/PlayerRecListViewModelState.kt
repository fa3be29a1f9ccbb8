/*
 * Holds the view model's own state, which is only the current load conditions.
 */
package com.zalvono.bee.cam.ui.floatingplayer

import com.zalvono.bee.cam.ui.floatingplayer.model.LoadConditions

data class PlayerRecListViewModelState(
    val loadConditions: LoadConditions,
)
