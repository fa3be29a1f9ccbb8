/*
 * Shows the station's users with a switch each for access to one camera, and writes a change back
 * to the station before reading the list again. The view model keeps one state flow. isLoading
 * drives the full loading screen on a visit, and isRefreshing drives the pull-to-refresh
 * indicator; both are cleared when a read ends.
 */
package com.zalvono.bee.cam.ui.settings.sharing

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import com.zalvono.bee.cam.data.remote.CameraSettingsWebApi
import com.zalvono.bee.cam.ui.settings.component.LoadingScreen
import com.zalvono.bee.cam.ui.settings.launchOnStation
import com.zalvono.bee.cam.ui.settings.model.User
import com.zalvono.dscam.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

data class CamSharingUiState(val isLoading: Boolean = true, val isRefreshing: Boolean = false, val users: List<User> = emptyList())

/** The station's users and whether each may see the camera; grants and revokes it on the station. */
class CamSharingViewModel(private val context: Context, private val cameraId: Int) : ViewModel() {
    private val _uiState = MutableStateFlow(CamSharingUiState())
    val uiState: StateFlow<CamSharingUiState> = _uiState.asStateFlow()

    /** Each visit: the loading screen until the list is read. */
    fun load() {
        // Setting isLoading first makes loadUserList compute isRefreshing as false, so a visit
        // shows only the loading screen and not the refresh indicator as well.
        _uiState.update { it.copy(isLoading = true) }
        loadUserList()
    }

    /** Reads the list again (also a pull to refresh). */
    fun loadUserList() {
        // A pull while the list is shown (isLoading false) turns isRefreshing on.
        _uiState.update { it.copy(isRefreshing = !it.isLoading) }
        launchOnStation(context) { conn ->
            try {
                val users = CameraSettingsWebApi.listPrivileges(conn, cameraId).map { User(it.name, it.hasAccess) }
                _uiState.update { it.copy(users = users) }
            } finally {
                // In finally, so a failed read still clears both indicators; on failure the
                // previous users stay.
                _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
            }
        }
    }

    fun editUserPrivilege(user: User, hasAccess: Boolean) {
        launchOnStation(context) { conn ->
            CameraSettingsWebApi.setPrivilege(conn, cameraId, user.name, hasAccess)
            // The switch keeps showing the old value until this new read replaces the list.
            loadUserList()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CamSharingScreen(
    uiState: CamSharingUiState,
    onRefresh: () -> Unit,
    onToggleUserPermission: (User) -> Unit,
    openLearnMore: () -> Unit,
    openUserManagement: () -> Unit,
) {
    // Returns early, so nothing else, not even the description, is composed while loading.
    if (uiState.isLoading) return LoadingScreen()
    Column {
        Text(stringResource(R.string.cam_sharing_description), Modifier.padding(16.dp))
        Row(Modifier.padding(horizontal = 8.dp)) {
            TextButton(onClick = openLearnMore) { Text(stringResource(R.string.cam_sharing_learn_more)) }
            TextButton(onClick = openUserManagement) { Text(stringResource(R.string.main_user_management)) }
        }
        PullToRefreshBox(isRefreshing = uiState.isRefreshing, onRefresh = onRefresh) {
            LazyColumn {
                // Keys are user names, so the list must not hold two users with the same name.
                items(uiState.users, key = { it.name }) { user ->
                    ListItem(
                        headlineContent = { Text(user.name) },
                        modifier = Modifier.toggleable(user.hasAccess) { onToggleUserPermission(user) },
                        trailingContent = { Switch(checked = user.hasAccess, onCheckedChange = null) },
                    )
                }
            }
        }
    }
}
