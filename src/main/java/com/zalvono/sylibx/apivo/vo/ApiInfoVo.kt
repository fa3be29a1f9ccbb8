/*
 * Describes one API entry: its supported version range, its path and an optional request format,
 * each read by Gson under the serialized names below.
 */
package com.zalvono.sylibx.apivo.vo

import com.google.gson.annotations.SerializedName

data class ApiInfoVo(
    @SerializedName(KEY_MAX_VERSION) val maxVersion: Int,
    @SerializedName(KEY_MIN_VERSION) val minVersion: Int,
    @SerializedName(KEY_PATH) val path: String?,
    @SerializedName(KEY_REQUEST_FORMAT) val requestFormat: String? = null,
) {
    /**
     * Only the exact string "JSON" counts, so null or "json" returns false.
     */
    fun isRequestFormatJson() = FORMAT_JSON == requestFormat

    companion object {
        private const val KEY_MAX_VERSION = "maxVersion"
        private const val KEY_MIN_VERSION = "minVersion"
        private const val KEY_PATH = "path"
        private const val KEY_REQUEST_FORMAT = "requestFormat"
        private const val FORMAT_JSON = "JSON"
    }
}
