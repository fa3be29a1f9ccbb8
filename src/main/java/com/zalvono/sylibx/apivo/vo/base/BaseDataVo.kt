package com.zalvono.sylibx.apivo.vo.base

import com.google.gson.annotations.SerializedName

/**
 * API response Vo carrying a data payload
 */
open class BaseDataVo<T> : BaseVo() {

    /**
     * Stays null when the JSON has no "data" key; Gson fills it.
     */
    @SerializedName(KEY_DATA)
    var data: T? = null
        private set

    companion object {
        private const val KEY_DATA = "data"
    }
}
