/*
 * Gson fills success and error from the JSON keys; when a key is absent, success stays false and
 * error stays null. Callers cannot reassign either field.
 */
package com.zalvono.sylibx.apivo.vo.base

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * API response Vo
 */
open class BaseVo {

    @SerializedName(KEY_ERROR)
    var error: ErrorVo? = null
        private set

    @SerializedName(KEY_SUCCESS)
    var success: Boolean = false
        private set

    /**
     * errors stays a raw JsonElement, so its shape is left open.
     */
    data class ErrorVo(
        val code: Int,
        val errors: JsonElement? = null,
    )

    companion object {
        private const val KEY_ERROR: String = "error"
        private const val KEY_SUCCESS: String = "success"
    }
}
