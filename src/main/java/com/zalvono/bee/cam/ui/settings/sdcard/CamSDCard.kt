/*
 * Keeps a paged list of the files on a camera's SD card, lets the user select some and delete them
 * after a confirmation. The view model owns a single state flow and a single loading job, and the
 * composable screen only reads that state and calls back. Each page is requested at an offset
 * equal to the number of files already held. Both a new visit and a finished deletion go through
 * restart, which cancels the running load, puts in a fresh state and requests the first page
 * again.
 */
package com.zalvono.bee.cam.ui.settings.sdcard

import android.content.Context
import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import com.zalvono.bee.cam.data.remote.CameraSettingsWebApi
import com.zalvono.bee.cam.ui.settings.component.LoadingScreen
import com.zalvono.bee.cam.ui.settings.launchOnStation
import com.zalvono.dscam.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The files on the camera's SD card read so far, the selection, and the count of the last deletion (its dialog). */
data class CamSDCardUiState(
    val isLoading: Boolean = true,
    val files: List<CameraSettingsWebApi.SdCardFileVo> = emptyList(),
    val total: Int = 0,
    val isSelectionMode: Boolean = false,
    val selected: Set<String> = emptySet(),
    val deletedCount: Int? = null,
) {
    /**
     * Compares the files actually held with the total the last page reported, so it is false
     * before any page arrives (0 < 0 fails) and false again once every file is listed.
     */
    val hasMore: Boolean get() = files.size < total
}

/** Lists the camera's SD-card files a page at a time, and deletes the selected ones. */
class CamSDCardViewModel(private val context: Context, private val cameraId: Int) : ViewModel() {
    private val _uiState = MutableStateFlow(CamSDCardUiState())
    val uiState: StateFlow<CamSDCardUiState> = _uiState.asStateFlow()
    /**
     * The running page request, if any; it lets loadFileListNext drop overlapping calls and lets
     * restart cancel a request whose results belong to the old list.
     */
    private var loading: Job? = null

    /** Each visit: the list read anew from its first page. */
    fun init() = restart(CamSDCardUiState())

    fun loadFileListNext() {
        // Drops the call while a page is still on its way, because a second request would use the
        // same offset.
        if (loading?.isActive == true) return
        // The offset is the count of files already held, so with PAGE_SIZE 20 the first call asks
        // from 0, the next from 20, and so on.
        val offset = uiState.value.files.size
        loading = launchOnStation(context) { conn ->
            try {
                val page = CameraSettingsWebApi.listSdCardFiles(conn, cameraId, offset, PAGE_SIZE)
                // files that came in meanwhile shift the pages: a file already listed is not added again
                _uiState.update { it.copy(files = (it.files + page.files).distinctBy { file -> file.name }, total = page.total) }
            } finally {
                // Runs whether the request succeeds or throws, so the loading screen is left after
                // the first attempt in either case.
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    fun onToggleFileSelected(file: String) = _uiState.update {
        it.copy(selected = if (file in it.selected) it.selected - file else it.selected + file)
    }

    /** Deletes the selected files; the list is then read anew and the deletion dialog tells how many went. */
    fun delete() {
        // Copied before launching, so selection changes made while the request runs do not change
        // which files are deleted.
        val names = uiState.value.selected.toList()
        launchOnStation(context) { conn ->
            CameraSettingsWebApi.deleteSdCardFiles(conn, cameraId, names)
            // Reached only after deleteSdCardFiles returns. The fresh default state leaves
            // selection mode, clears the selection and starts the list again from offset 0,
            // carrying the count for the result dialog.
            restart(CamSDCardUiState(deletedCount = names.size))
        }
    }

    fun onDismissDeletionDialog() = _uiState.update { it.copy(deletedCount = null) }

    fun onEnterFileSelectionMode() = _uiState.update { it.copy(isSelectionMode = true) }

    fun onQuitFileSelectionMode() = _uiState.update { it.copy(isSelectionMode = false, selected = emptySet()) }

    private fun restart(state: CamSDCardUiState) {
        // Must come before loadFileListNext, because an active job would make its guard skip the
        // reload; cancel makes isActive false straight away.
        loading?.cancel()
        _uiState.value = state
        loadFileListNext()
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}

/** The SD card's files; the next page is read when the end of the list shows. Delete asks first. */
@Composable
fun CamSDCardScreen(
    uiState: CamSDCardUiState,
    loadNext: () -> Unit,
    onToggleFileSelected: (String) -> Unit,
    delete: () -> Unit,
    onDismissDeletionDialog: () -> Unit,
    onEnterFileSelectionMode: () -> Unit,
    onQuitFileSelectionMode: () -> Unit,
) {
    val context = LocalContext.current
    // Local to the screen and not in the view model, so the confirmation dialog is only a question
    // and changes nothing until OK calls delete.
    var confirmDeletion by remember { mutableStateOf(false) }
    if (uiState.isLoading) {
        LoadingScreen()
    } else {
        Column {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (uiState.isSelectionMode) {
                    Text(stringResource(R.string.cam_sd_selected, uiState.selected.size), Modifier.weight(1f))
                    TextButton(onClick = onQuitFileSelectionMode) { Text(stringResource(R.string.str_cancel)) }
                    TextButton(onClick = { confirmDeletion = true }, enabled = uiState.selected.isNotEmpty()) {
                        Text(stringResource(R.string.cam_sd_delete))
                    }
                } else {
                    Text(stringResource(R.string.cam_sd_count, uiState.total), Modifier.weight(1f))
                    // Selection mode is offered only when there is at least one file to select.
                    TextButton(onClick = onEnterFileSelectionMode, enabled = uiState.files.isNotEmpty()) { Text(stringResource(R.string.cam_sd_select)) }
                }
            }
            LazyColumn {
                // Keys are file names, which the view model keeps unique with distinctBy, as
                // LazyColumn requires distinct keys.
                items(uiState.files, key = { it.name }) { file ->
                    ListItem(
                        headlineContent = { Text(file.name) },
                        modifier = Modifier.toggleable(file.name in uiState.selected, enabled = uiState.isSelectionMode) { onToggleFileSelected(file.name) },
                        supportingContent = { Text(describe(context, file)) },
                        leadingContent = if (uiState.isSelectionMode) ({ Checkbox(checked = file.name in uiState.selected, onCheckedChange = null) }) else null,
                    )
                }
                if (uiState.hasMore) {
                    item {
                        // This item is composed only while more files remain, and its effect is
                        // keyed on the file count, so it asks again each time a page grows the
                        // list while the spinner is still shown.
                        LaunchedEffect(uiState.files.size) { loadNext() }
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    }
                }
            }
        }
    }
    if (confirmDeletion) {
        AlertDialog(
            onDismissRequest = { confirmDeletion = false },
            text = { Text(stringResource(R.string.cam_sd_delete_confirm, uiState.selected.size)) },
            confirmButton = { TextButton(onClick = { confirmDeletion = false; delete() }) { Text(stringResource(R.string.str_ok)) } },
            dismissButton = { TextButton(onClick = { confirmDeletion = false }) { Text(stringResource(R.string.str_cancel)) } },
        )
    }
    // Shown while deletedCount is set, which only a finished delete does, until the dismiss
    // callback clears it.
    uiState.deletedCount?.let { count ->
        AlertDialog(
            onDismissRequest = onDismissDeletionDialog,
            text = { Text(stringResource(R.string.cam_sd_deleted, count)) },
            confirmButton = { TextButton(onClick = onDismissDeletionDialog) { Text(stringResource(R.string.str_ok)) } },
        )
    }
}

/**
 * file.time is multiplied by 1000 because formatDateTime takes milliseconds, so the value is read
 * as seconds.
 */
private fun describe(context: Context, file: CameraSettingsWebApi.SdCardFileVo) =
    DateUtils.formatDateTime(context, file.time * 1000, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME) + " · " +
        Formatter.formatShortFileSize(context, file.size)
