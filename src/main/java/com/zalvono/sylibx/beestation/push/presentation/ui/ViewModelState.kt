package com.zalvono.sylibx.beestation.push.presentation.ui

import com.zalvono.sylibx.syapi.webapi.data.PersonalNotificationSettings

/** What the notification settings screen shows; the station's state only once a read of it has succeeded ([isRead]). */
internal data class NotificationUiState(
    val isLoading: Boolean,
    val isRead: Boolean,
    val isPaired: Boolean,
    val isMobileEnabled: Boolean,
    val errorMessage: String?,
)

/** The station's notification state for this phone: whether it is paired, and the app's settings there. */
internal data class ViewModelState(
    val isLoading: Boolean = true,
    val isRead: Boolean = false,
    val isPaired: Boolean = false,
    val settings: PersonalNotificationSettings? = null,
    val errorMessage: String? = null,
) {
    fun toUiState() = NotificationUiState(
        isLoading = isLoading,
        isRead = isRead,
        isPaired = isPaired,
        isMobileEnabled = settings?.isMobileEnabled == true,
        errorMessage = errorMessage,
    )
}
