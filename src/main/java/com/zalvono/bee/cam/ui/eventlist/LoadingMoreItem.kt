package com.zalvono.bee.cam.ui.eventlist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvono.dscam.R

/** The last cell while the station has more events; the list asks for the next page when it shows. */
@Composable
internal fun LoadingMoreItem() {
    val description = stringResource(R.string.event_loading_more)
    Box(Modifier.fillMaxWidth().padding(16.dp).semantics { contentDescription = description }, contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
