/*
 * Draws the floating player's screen from PlayerRecListViewModel's uiState, whose derived
 * loadConditions drive the recording load. A produceState restarts the load whenever the
 * conditions change or the local reload counter is bumped. Chips and sheets send the user's
 * choices to the view model, which updates uiState, which yields new conditions and a new load.
 * The tutorial and the type sheet are shown according to view-model state, while the date sheet
 * and the custom picker use local flags. The helpers below draw one row, format a start time, and
 * convert between the phone's time zone and the date picker's UTC days.
 */
package com.zalvono.bee.cam.ui.floatingplayer

import android.view.View
import android.widget.ImageButton
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvono.bee.cam.data.remote.RecordingWebApi
import com.zalvono.bee.cam.data.remote.RecordingWebApi.RecordingVo
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.bee.cam.ui.component.datetime.DateTimeRangeHelper
import com.zalvono.bee.cam.ui.component.filters.model.DateFilterState
import com.zalvono.bee.cam.ui.component.filters.model.DateInterval
import com.zalvono.dscam.R
import com.zalvono.dscam.cameraedit.CamEditDefine
import com.zalvono.svs.synoplayer.SynoPlayer
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The floating player's screen: the player, the filter chips of PlayerRecListViewModel, and the
 * camera's recordings of the chosen type and dates; with the tutorial, the type sheet, the date
 * sheet and the custom range picker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PlayerRecListScreen(
    cameraId: Int,
    playing: RecordingVo?,
    playerStatus: SynoPlayer.PlayerStatus,
    onPlay: (RecordingVo) -> Unit,
    onMore: (View, RecordingVo, () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    // Created through FACTORY and scoped to the hosting owner, so recompositions keep the same
    // instance.
    val viewModel: PlayerRecListViewModel = viewModel(factory = PlayerRecListViewModel.FACTORY)
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Bumped by the reload callback handed to the more-menu, for example after a delete, so the
    // same conditions load again.
    var reloadKey by remember { mutableIntStateOf(0) }
    val conditions = uiState.loadConditions
    // loadConditions is rebuilt on every read, but as a data class it compares by value, so only a
    // real change restarts the load. A restart cancels the previous producer and resets the value
    // to null. A null connection makes the !! fail, and runCatching turns that into a failed
    // Result.
    val recordings by produceState<Result<List<RecordingVo>>?>(null, conditions, reloadKey) {
        value = null
        value = withContext(Dispatchers.IO) {
            runCatching { RecordingWebApi.list(BCLoginManager.getConnectionManager(context)!!, cameraId, conditions) }
        }
    }
    // Plain remember, not saveable: both sheets close on a configuration change.
    var showDateSheet by remember { mutableStateOf(false) }
    var showCustomPicker by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        // the player draws no picture here: the recording it plays and its state take the picture's place
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black), contentAlignment = Alignment.Center) {
            // Order matters: LOADING and ERROR win over the playing recording's time. With no
            // status match and nothing playing, the box stays black.
            when {
                playerStatus == SynoPlayer.PlayerStatus.LOADING -> CircularProgressIndicator()
                playerStatus == SynoPlayer.PlayerStatus.ERROR -> Text(stringResource(R.string.error), color = Color.White)
                playing != null -> Text(timeOf(playing), color = Color.White)
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(horizontal = 8.dp)) {
            // The "clear all" button appears only while at least one filter reports isSelected().
            if (uiState.filterStates.any { it.isSelected() }) {
                item { TextButton(onClick = viewModel::clearAllFilters) { Text(stringResource(R.string.recordings_clear_all)) } }
            }
            // Only chips whose shouldShow is true are listed. The date chip opens the local date
            // sheet; every other chip opens the type sheet through the view model.
            items(uiState.filterStates.filter { it.shouldShow }) { state ->
                FilterChip(
                    selected = state.isChecked,
                    onClick = { if (state is DateFilterState) showDateSheet = true else viewModel.showTypeBottomSheet(true) },
                    label = { Text(state.text) },
                )
            }
        }
        // Copied into a local so the checks below can smart-cast the delegated value.
        val result = recordings
        when {
            // Null means a load is running, so the list area stays empty.
            result == null -> Unit
            result.isFailure -> Text(stringResource(R.string.error), Modifier.padding(16.dp))
            // Failures are handled on the previous line, so getOrThrow only returns the list here.
            result.getOrThrow().isEmpty() -> Text(stringResource(R.string.recordings_empty), Modifier.padding(16.dp))
            else -> LazyColumn {
                // Rows are keyed by recording id so rows keep their identity across reloads.
                // LazyColumn rejects duplicate keys, so ids must be unique within one result.
                items(result.getOrThrow(), key = { it.id }) { recording ->
                    RecordingItem(recording, onClick = { onPlay(recording) }, onMore = { anchor -> onMore(anchor, recording) { reloadKey++ } })
                }
            }
        }
    }

    // Dismissing only closes the type sheet through the view model; the tutorial goes away once
    // instantSearchTutorialShown is confirmed.
    if (uiState.showInstantSearchTutorial) {
        AlertDialog(
            onDismissRequest = { viewModel.showTypeBottomSheet(false) },
            title = { Text(stringResource(R.string.instant_search_title)) },
            text = { Text(stringResource(R.string.recordings_tutorial_message)) },
            confirmButton = { TextButton(onClick = viewModel::instantSearchTutorialShown) { Text(stringResource(R.string.str_ok)) } },
        )
    }
    // The type sheet's visibility and its checked entry both come from the view model.
    val typeSheet = uiState.instantSearchFilterSheetState
    if (typeSheet.isShowing) {
        ModalBottomSheet(onDismissRequest = { viewModel.showTypeBottomSheet(false) }) {
            Text(stringResource(R.string.instant_search_title), Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
            typeSheet.types.forEach { type ->
                ListItem(
                    headlineContent = { Text(type.title) },
                    supportingContent = { Text(type.description) },
                    leadingContent = { Icon(painterResource(type.iconId), null, tint = Color.Unspecified) },
                    trailingContent = { RadioButton(selected = type.isChecked, onClick = null) },
                    modifier = Modifier.clickable {
                        // The filter is applied before the sheet closes, so the new type reaches
                        // uiState together with the close.
                        viewModel.filterByType(type.type)
                        viewModel.showTypeBottomSheet(false)
                    },
                )
            }
        }
    }
    // Each entry is checked according to the view model's date sheet state; the sheet itself is
    // open only while the local flag is set.
    if (showDateSheet) {
        ModalBottomSheet(onDismissRequest = { showDateSheet = false }) {
            Text(stringResource(R.string.str_date), Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
            uiState.dateFilterSheetState.intervals.forEach { type ->
                ListItem(
                    headlineContent = { Text(type.text) },
                    trailingContent = { RadioButton(selected = type.isChecked, onClick = null) },
                    modifier = Modifier.clickable {
                        showDateSheet = false
                        // The sheet closes first. CUSTOM opens the range picker instead of
                        // filtering; any other interval becomes a range through toRange() and is
                        // passed with false. The custom picker passes true.
                        if (type.interval == DateInterval.CUSTOM) showCustomPicker = true else viewModel.filterByDate(type.interval.toRange(), false)
                    },
                )
            }
        }
    }
    if (showCustomPicker) {
        // The picker opens on the current range, and a confirmed range is passed with true.
        CustomRangePicker(uiState.dateFilterSheetState.timeRange, onDismiss = { showCustomPicker = false }) { viewModel.filterByDate(it, true) }
    }
}

/**
 * One recording row: its start time, its type label, and a more button.
 */
@Composable
private fun RecordingItem(recording: RecordingVo, onClick: () -> Unit, onMore: (View) -> Unit) {
    // The type is matched by enum name ignoring case, so "people" finds PEOPLE. Anything without a
    // match falls through to the motion label.
    val type = CamEditDefine.InstantSearchType.entries.firstOrNull { it.name.equals(recording.type, ignoreCase = true) }
    // The more button is an Android ImageButton so onMore gets a real View to anchor the popup
    // menu. update() sets the listener again on each recomposition, so the newest lambda is used.
    ListItem(
        headlineContent = { Text(timeOf(recording)) },
        supportingContent = {
            Text(stringResource(when (type) {
                CamEditDefine.InstantSearchType.PEOPLE -> R.string.people
                CamEditDefine.InstantSearchType.PETS -> R.string.pets
                CamEditDefine.InstantSearchType.VEHICLE -> R.string.vehicle
                else -> R.string.motion
            }))
        },
        trailingContent = {
            val more = stringResource(R.string.recordings_more)
            AndroidView(
                factory = { ImageButton(it).apply { setImageResource(android.R.drawable.ic_menu_more); background = null; contentDescription = more } },
                update = { it.setOnClickListener(onMore) },
            )
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * start is in seconds and is multiplied by 1000 for Date. It is formatted with a medium date and a
 * short time in the phone's locale and time zone.
 */
private fun timeOf(recording: RecordingVo): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(recording.start * 1000))

/** Picks whole days, starting from [timeRange]'s; hands them on as a range from the first day's start to the last day's end. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CustomRangePicker(timeRange: LongRange, onDismiss: () -> Unit, onPick: (LongRange) -> Unit) {
    // the picker counts days in UTC, the range in the phone's time zone
    val zone = ZoneId.systemDefault()
    // Takes the calendar day of the instant in the phone's zone and returns that day's UTC
    // midnight. For example, 01:00 local in UTC+2 is 23:00 UTC the day before, but the picker
    // still marks the local day.
    fun toPicker(millis: Long) = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    // Reads a picker value back as a UTC day, which undoes toPicker.
    fun toDate(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
    // The initial selection is the current range's first and last days.
    val state = rememberDateRangePickerState(toPicker(timeRange.first), toPicker(timeRange.last))
    // Confirming with no start chosen only closes the dialog. A start without an end picks that
    // single day.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedStartDateMillis?.let { start ->
                    onPick(DateTimeRangeHelper.getDaysMillisRange(toDate(start), toDate(state.selectedEndDateMillis ?: start)))
                }
                onDismiss()
            }) { Text(stringResource(R.string.str_ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.str_cancel)) } },
    ) {
        // Weighted inside the dialog's column so the calendar takes the space the buttons leave.
        DateRangePicker(state, Modifier.weight(1f))
    }
}
