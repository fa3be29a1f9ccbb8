/*
 * A stateless chip with the localized clear-filter label that passes its click straight to the
 * caller, who decides what clearing does and whether the chip is shown at all.
 */
package com.zalvono.bee.cam.ui.component.filters

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.dscam.R

/** Leads the filter chips while a filter is set: clears them all. */
@Composable
fun ClearFilterButton(onClick: () -> Unit) {
    // Padding on both sides, unlike the end-only padding of the filter chips, keeps it apart from
    // the chips on either side.
    AssistChip(
        onClick = onClick,
        label = { Text(stringResource(R.string.event_filter_clear)) },
        modifier = Modifier.padding(start = 8.dp, end = 8.dp),
    )
}
