package com.zalvono.bee.cam.ui.settings.sdcard

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// The camera's SD-card files: listing, paging, selecting and deleting them on the station come with the
// settings sub-screens (issue 7); until then the list stays empty.

class CamSDCardUiState(val files: List<String> = emptyList())

@Suppress("UNUSED_PARAMETER")
class CamSDCardViewModel(context: Context, cameraId: Int) : ViewModel() {
    val uiState: StateFlow<CamSDCardUiState> = MutableStateFlow(CamSDCardUiState())

    fun init() {}

    fun loadFileListNext() {}

    fun onToggleFileSelected(file: String) {}

    fun delete() {}

    fun onDismissDeletionDialog() {}

    fun onEnterFileSelectionMode() {}

    fun onQuitFileSelectionMode() {}
}

@Suppress("UNUSED_PARAMETER")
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
}
