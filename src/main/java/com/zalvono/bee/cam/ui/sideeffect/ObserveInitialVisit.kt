package com.zalvono.bee.cam.ui.sideeffect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry

/**
 * Runs [block] each time another back-stack entry becomes current while the caller is composed (also
 * during its transitions), but not for an entry of [route]: going back there is leaving, not a visit.
 * The entry last seen is kept with the caller's saved state, so a recreated screen does not run it
 * again for the same entry.
 */
@Composable
fun ObserveInitialVisit(entry: NavBackStackEntry?, route: String, block: () -> Unit) {
    var visitedId by rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(entry?.id) {
        if (entry == null || entry.id == visitedId || entry.destination.route == route) return@LaunchedEffect
        visitedId = entry.id
        block()
    }
}
