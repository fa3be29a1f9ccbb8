/*
 * Small composables shared by the settings screens: a centered progress spinner for loading, a
 * section header and a clickable settings row.
 */
package com.zalvono.bee.cam.ui.settings.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.bee.cam.ui.settings.CamSettingsUiState

/** Shown while a settings screen waits for the station. */
@Composable
fun LoadingScreen(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * A section title of the settings list, in the theme's primary color and with little space below
 * so it stays close to its rows.
 */
@Composable
fun SettingHeader(item: CamSettingsUiState.Item.Header) {
    Text(
        text = stringResource(item.title),
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** A settings row: its title and, when it has one, its current value. */
@Composable
fun SettingItem(item: CamSettingsUiState.Item.Setting, onSettingClick: (CamSettingsUiState.Item.Setting) -> Unit) {
    // Without a summary, supportingContent is null and ListItem lays the row out as a single line.
    // A click hands the row's own item back.
    ListItem(
        headlineContent = { Text(stringResource(item.title)) },
        modifier = Modifier.clickable { onSettingClick(item) },
        supportingContent = item.summary?.let { summary -> { Text(summary) } },
    )
}
