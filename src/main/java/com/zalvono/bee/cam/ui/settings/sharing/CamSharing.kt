package com.zalvono.bee.cam.ui.settings.sharing

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import com.zalvono.bee.cam.ui.settings.model.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// The users who may see the camera: reading and granting or revoking access on the station come with
// the settings sub-screens (issue 7); until then the list stays empty.

@Suppress("UNUSED_PARAMETER")
class CamSharingViewModel(context: Context, cameraId: Int) : ViewModel() {
    val uiState: StateFlow<List<User>> = MutableStateFlow(emptyList())

    fun load() {}

    fun loadUserList() {}

    fun editUserPrivilege(user: User, hasAccess: Boolean) {}
}

@Suppress("UNUSED_PARAMETER")
@Composable
fun CamSharingScreen(
    uiState: List<User>,
    onRefresh: () -> Unit,
    onToggleUserPermission: (User) -> Unit,
    openLearnMore: () -> Unit,
    openUserManagement: () -> Unit,
) {
}
