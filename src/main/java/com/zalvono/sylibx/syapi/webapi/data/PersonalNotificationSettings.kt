/*
 * SerializedName ties each JSON key to its property, and constructor arguments left out default to
 * off or null.
 */
package com.zalvono.sylibx.syapi.webapi.data

import com.google.gson.annotations.SerializedName

/** Where the notifications of an app's package go (SYNO.Personal.Notification.Settings). */
class PersonalNotificationSettings(
    @SerializedName("mobile_enable") var isMobileEnabled: Boolean = false,
    @SerializedName("desktop_enable") val isDesktopEnabled: Boolean = false,
    @SerializedName("email_enable") val isEmailEnabled: Boolean = false,
    @SerializedName("email_provider") val emailProvider: String? = null,
    @SerializedName("email_recipient") val emailRecipient: String? = null,
) {
    /**
     * Copies another instance field by field, so the copy's isMobileEnabled, the only var, can
     * change without touching the source.
     */
    constructor(settings: PersonalNotificationSettings) :
        this(settings.isMobileEnabled, settings.isDesktopEnabled, settings.isEmailEnabled, settings.emailProvider, settings.emailRecipient)
}
