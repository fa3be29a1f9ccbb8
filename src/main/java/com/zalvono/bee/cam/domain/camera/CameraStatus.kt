/*
 * Pairs each camera state with the label string and icon drawable used to display it, and callers
 * read both resource IDs straight off a constant.
 */
package com.zalvono.bee.cam.domain.camera

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zalvono.dscam.R

enum class CameraStatus(@StringRes val resId: Int, @DrawableRes @JvmField val imgResId: Int) {
    NORMAL(R.string.cam_settings_status_online, R.drawable.bc_ic_record),
    DISABLED(R.string.status_disabled, R.drawable.bc_ic_record_slash),
    /**
     * Only NORMAL and DISABLED have icons of their own, and every constant from here down shares
     * the warning icon.
     */
    DISCONNECTED(R.string.status_disconnected, R.drawable.bc_ic_record_warning),
    DELETED(R.string.status_deleted, R.drawable.bc_ic_record_warning),
    FW_INCOMPATIBLE(R.string.status_firmware_incompatible, R.drawable.bc_ic_record_warning),
    UNAVAILABLE(R.string.status_unavailable, R.drawable.bc_ic_record_warning),
    SETTING(R.string.status_setting, R.drawable.bc_ic_record_warning),
    DISABLING(R.string.conn_status_disabling, R.drawable.bc_ic_record_warning),
    DELETING(R.string.conn_status_deleting, R.drawable.bc_ic_record_warning),
    CONFIGURING(R.string.status_configuring, R.drawable.bc_ic_record_warning),
    FIRMWARE_UPDATING(R.string.firmware_updating, R.drawable.bc_ic_record_warning),
    /**
     * UPNP_SEARCHING reuses the generic connecting label rather than a status-specific string.
     */
    UPNP_SEARCHING(R.string.common_connecting, R.drawable.bc_ic_record_warning),
    UNKNOWN(R.string.status_unknown, R.drawable.bc_ic_record_warning)
}
