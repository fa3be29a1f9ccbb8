package com.zalvono.bee.cam.ui.component.filters

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvono.bee.cam.ui.component.filters.model.FilterState

/** A filter chip, checked while its filter is set; nothing when it is not to be shown. */
@Composable
fun Filter(filterState: FilterState, onClick: () -> Unit) {
    if (!filterState.shouldShow) return
    FilterChip(
        selected = filterState.isChecked,
        onClick = onClick,
        label = { Text(filterState.text) },
        modifier = Modifier.padding(end = 8.dp),
    )
}
