/*
 * Shows the filter chips and the event grid from the view model's uiState. It keeps three flags
 * that open the camera sheet, the type sheet and the date picker; each sheet or dialog sets its
 * flag back to false. Every choice goes to a filterBy method, which reloads from the first page,
 * so the spinner replaces the grid until that page arrives. EventGrid asks for the next page
 * whenever its last item is visible. After the player closes, it scrolls to the event that was
 * shown.
 */
package com.zalvono.bee.cam.ui.eventlist

import android.content.res.Configuration
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalvono.bee.cam.ui.event.model.Event
import com.zalvono.dscam.R
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The event list: a top bar (back), the filter chips (clear, camera, date, type) with their sheets and
 * date picker, and the events in a grid under sticky date headers. The next page loads when the end
 * of the grid shows; the grid scrolls to the event last shown in the player.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
internal fun EventListScreen(viewModel: EventListViewModel, onBackClick: () -> Unit, onShareClick: (Long, Event.Type) -> Unit) {
    // Each recomposition reads the latest state. A reload, a page, an action or an error each
    // produce a new state.
    val uiState by viewModel.uiState.collectAsState()
    // These flags are only remembered, not saved, so an open sheet or picker closes when the
    // activity is recreated.
    val showDatePicker = remember { mutableStateOf(false) }
    val showCameraBottomSheet = remember { mutableStateOf(false) }
    val showTypeBottomSheet = remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            val backDescription = stringResource(R.string.str_back)
            TopAppBar(
                title = { Text(stringResource(R.string.event_list_title)) },
                navigationIcon = { IconButton(onClick = onBackClick, modifier = Modifier.semantics { contentDescription = backDescription }) { backArrowIcon() } },
            )
        },
    ) { innerPadding ->
        Column(Modifier.padding(innerPadding)) {
            // filterStates is empty until the first reload builds it, which happens after the
            // camera list is fetched. Before then no chips show.
            LazyRow(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // called in a lambda: EventFiltersItem, a class, has no bridge for being handed over as the item lambda
                items(uiState.filterStates.size) { index ->
                    EventFiltersItem(uiState.filterStates, viewModel::clearFilters, showDatePicker, showCameraBottomSheet, showTypeBottomSheet)(this, index)
                }
            }
            when {
                // isLoading is true at the start and after each reload, and false after a page or
                // a failure. loadMore never sets it, so later pages show only the loading-more
                // cell.
                uiState.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                // Also reached after a failed first page, with the error dialog over this text.
                uiState.items.isEmpty() -> Text(stringResource(R.string.event_list_empty), Modifier.padding(16.dp))
                else -> EventGrid(uiState, viewModel, onShareClick)
            }
        }
    }
    if (showCameraBottomSheet.value) {
        // With no camera filter, indexOfFirst gives -1, so no radio button is marked. The chosen
        // index maps back to the same cameras list.
        ChoiceSheet(showCameraBottomSheet, uiState.cameras.map { it.name }, uiState.cameras.indexOfFirst { it.id == uiState.cameraId }) {
            viewModel.filterByCamera(uiState.cameras[it].id)
        }
    }
    if (showTypeBottomSheet.value) {
        // The options follow Event.Type.entries, so a type's ordinal is its option index. No type
        // filter gives -1.
        ChoiceSheet(showTypeBottomSheet, Event.Type.entries.map { stringResource(it.title) }, uiState.type?.ordinal ?: -1) {
            viewModel.filterByType(Event.Type.entries[it])
        }
    }
    if (showDatePicker.value) {
        // the picker works in UTC days
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = uiState.date?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli())
        // OK with no day picked only closes the dialog. A picked day is turned back into a date in
        // UTC, matching how it was turned into millis, so it does not shift by the phone's zone.
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showDatePicker.value = false
                    pickerState.selectedDateMillis?.let { viewModel.filterByDate(LocalDate.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.UTC)) }
                }) { Text(stringResource(R.string.str_ok)) }
            },
            dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text(stringResource(R.string.str_cancel)) } },
        ) { DatePicker(pickerState) }
    }
    // The dialog shows whenever error is set. Dismissing it and OK both clear error through the
    // view model.
    uiState.error?.let { error ->
        AlertDialog(
            onDismissRequest = viewModel::clearError,
            title = { Text(stringResource(R.string.error)) },
            text = { Text(error) },
            confirmButton = { TextButton(onClick = viewModel::clearError) { Text(stringResource(R.string.str_ok)) } },
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun EventGrid(uiState: EventListUiState, viewModel: EventListViewModel, onShareClick: (Long, Event.Type) -> Unit) {
    // Four columns in landscape, two in portrait. Event cells take one column; the loading-more
    // cell takes the whole row.
    val columnCount = if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE) 4 else 2
    val gridState = rememberLazyGridState()
    val items = uiState.items
    // True only when the last visible item is the last item. With an empty grid, lastOrNull is
    // null and never equals -1, so it stays false. derivedStateOf re-reads the state only when
    // this boolean flips, not on every scroll frame.
    val atEnd by remember { derivedStateOf { gridState.layoutInfo.run { visibleItemsInfo.lastOrNull()?.index == totalItemsCount - 1 } } }
    // Keyed on items.size as well. If a new page still leaves the end visible, the effect runs
    // again and asks for another page. loadMore ignores the call while a load runs or when hasMore
    // is false.
    LaunchedEffect(atEnd, items.size) { if (atEnd) viewModel.loadMore() }
    // Runs when scrollTarget changes. close sets it to the event just played, and reload sets it
    // to null.
    LaunchedEffect(uiState.scrollTarget) {
        val target = uiState.scrollTarget ?: return@LaunchedEffect
        // The search covers items, headers included, so the index found is the grid index. A
        // deleted event is not found, and the grid stays where it is.
        val index = items.indexOfFirst { it is EventListUiState.Item.Event && it.eventId == target.id && it.type == target.type }
        if (index >= 0) gridState.scrollToItem(index)
    }
    LazyVerticalGrid(GridCells.Fixed(columnCount), Modifier.fillMaxSize(), gridState) {
        // one grid item for each item of the list, so that the list's indexes are the grid's
        items.forEachIndexed { index, item ->
            if (item is EventListUiState.Item.DateHeader) {
                // Each header is keyed by its day. withEvents adds a header only when an event's
                // day differs from the previous event's day.
                stickyHeader(key = item.date) { DateHeaderStickyItem(item)(this, it) }
            } else {
                // The key joins type and id, so two events sharing an id but not a type get
                // different keys. LoadingMore is the only other item, and withEvents adds it at
                // most once, so "loading" is used once.
                val key = (item as? EventListUiState.Item.Event)?.let { "${it.type}-${it.eventId}" } ?: "loading"
                item(key = key, span = { GridItemSpan(if (item is EventListUiState.Item.Event) 1 else maxLineSpan) }) {
                    // Each cell gets the whole list and its own index, plus the actions. Favorite
                    // and unfavorite are the same setFavorite call with true or false.
                    EventListGridItem(
                        items, uiState.scrollTarget, columnCount, viewModel::open,
                        { id, type -> viewModel.setFavorite(id, type, true) },
                        { id, type -> viewModel.setFavorite(id, type, false) },
                        onShareClick, viewModel::download, viewModel::delete,
                    )(this, index)
                }
            }
        }
    }
}

/** A bottom sheet of choices, the chosen one marked; a choice closes it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChoiceSheet(show: MutableState<Boolean>, options: List<String>, selected: Int, onChoose: (Int) -> Unit) {
    // Dismissing only clears the flag. onChoose runs only when an option is tapped.
    ModalBottomSheet(onDismissRequest = { show.value = false }) {
        // The index handed to onChoose is the option's position; callers map it back to their own
        // lists.
        options.forEachIndexed { index, option ->
            ListItem(
                headlineContent = { Text(option) },
                leadingContent = { RadioButton(selected = index == selected, onClick = null) },
                modifier = Modifier.clickable { show.value = false; onChoose(index) },
            )
        }
    }
}
