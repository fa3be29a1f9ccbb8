/*
 * Opens system screens and the browser through one helper, startActivitySafely, which reports
 * whether an activity took the intent instead of throwing.
 */
package com.zalvono.bee.cam.ui.extension

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.zalvono.dscam.misc.LogCategory
import com.zalvono.svslibx.log.SLog

/**
 * Open the URL in the default browser.
 */
fun Context.openUrlInBrowser(url: String) {
    startActivitySafely(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * Open the app settings, falling back to the system settings.
 */
fun Context.openAppSettings() {
    // A false result means no app-details screen resolved, so the general settings screen is tried
    // instead.
    if (!startActivitySafely(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")
            )
        )
    ) {
        startActivitySafely(Intent(Settings.ACTION_SETTINGS))
    }
}

/**
 * Request to enable Bluetooth.
 */
fun Context.enableBluetooth() {
    startActivitySafely(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
}

/**
 * Open the location source settings.
 */
fun Context.openLocationSourceSettings() {
    startActivitySafely(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
}

/**
 * Open the Wi-Fi settings.
 */
fun Context.openWifiSettings() {
    startActivitySafely(Intent(Settings.ACTION_WIFI_SETTINGS))
}

fun Context.startActivitySafely(intent: Intent): Boolean {
    // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK; the flag
    // is added to the caller's intent in place.
    if (this !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // Only ActivityNotFoundException is caught; it is logged with the intent action and yields
    // false, otherwise the result is true.
    return try {
        startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        SLog.e(LogCategory.Activity, "No activity found to handle intent: ${intent.action}", e)
        false
    }
}
