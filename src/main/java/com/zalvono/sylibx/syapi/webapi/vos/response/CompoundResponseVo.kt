package com.zalvono.sylibx.syapi.webapi.vos.response

import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

/** SYNO.Entry.Request request: one answer per request, in order, and whether any failed. */
class CompoundResponseVo : BasicResponseVo() {
    var data: Data? = null
        private set

    val result: JsonArray
        get() = data?.result ?: JsonArray()

    class Data(
        @SerializedName("has_fail") val hasFail: Boolean = false,
        @SerializedName("result") val result: JsonArray? = null,
    )
}
