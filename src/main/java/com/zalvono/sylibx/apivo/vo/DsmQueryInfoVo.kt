/*
 * Pairs the API map with optional meta, and the JsonAdapter annotation routes Gson reads through
 * DsmQueryInfoDeserializer.
 */
package com.zalvono.sylibx.apivo.vo

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.zalvono.sylibx.apivo.adapter.DsmQueryInfoDeserializer

/**
 * Data object which contains APIs and meta information
 */
@JsonAdapter(DsmQueryInfoDeserializer::class)
data class DsmQueryInfoVo(
    @SerializedName(KEY_APIS) val apis: ApiInfoMapVo?,
    @SerializedName(value = KEY_META) private val _meta: MetaVo?,
) {
    /**
     * Never null: a response without meta is treated as LegacyDsmMeta, with role None and
     * compatSerial 0.
     */
    val meta: MetaVo
        get() = _meta ?: MetaVo.LegacyDsmMeta

    companion object {
        const val KEY_APIS = "apis"
        const val KEY_META = "meta"
    }
}
