package com.zalvono.sylibx.beestation.push.presentation.ui

import com.zalvono.sylibx.syapi.webapi.data.PersonalNotificationSettings

/** What the notification settings screen shows. */
internal data class NotificationUiState(
    val isLoading: Boolean,
    val isPaired: Boolean,
    val isMobileEnabled: Boolean,
    val errorMessage: String?,
)

/** The station's notification state for this phone: whether it is paired, and the app's settings there. */
internal data class ViewModelState(
    val isLoading: Boolean = true,
    val isPaired: Boolean = false,
    val settings: PersonalNotificationSettings? = null,
    val errorMessage: String? = null,
) {
    fun toUiState() = NotificationUiState(
        isLoading = isLoading,
        isPaired = isPaired,
        isMobileEnabled = settings?.isMobileEnabled == true,
        errorMessage = errorMessage,
    )
}
