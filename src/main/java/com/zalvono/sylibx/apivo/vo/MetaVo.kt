/*
 * Carries the role and compatibility serial from the meta object, with the role read and written
 * by RoleJsonAdapter.
 */
package com.zalvono.sylibx.apivo.vo

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.zalvono.sylibx.apivo.adapter.RoleJsonAdapter
import com.zalvono.sylibx.apivo.model.MetaRole

/**
 * nullSafe = false passes JSON null to RoleJsonAdapter too, so a null role becomes None rather
 * than null.
 */
data class MetaVo(
    @SerializedName(KEY_ROLE) @JsonAdapter(RoleJsonAdapter::class, nullSafe = false) val role: MetaRole = MetaRole.None,
    @SerializedName(KEY_COMPAT_SERIAL) val compatSerial: Int = 0,
) {
    companion object {
        private const val KEY_ROLE = "role"
        private const val KEY_COMPAT_SERIAL = "compatSerial"

        /**
         * Fallback used when a response has no meta; it equals a MetaVo built from the defaults.
         */
        val LegacyDsmMeta: MetaVo = MetaVo(MetaRole.None, 0)
    }
}
