/*
 * Holds a sid, a did and a portal-port flag read from JSON; did is the only var, so it can be
 * changed after parsing.
 */
package com.zalvono.sylibx.apivo.vo

import com.google.gson.annotations.SerializedName

data class SidVo(
    @SerializedName(KEY_SID) val sid: String? = null,
    @SerializedName(KEY_DID) var did: String? = null,
    @SerializedName(KEY_IS_PORTAL_PORT) val isPortalPort: Boolean = false,
) {
    companion object {
        private const val KEY_SID = "sid"
        private const val KEY_DID = "did"
        private const val KEY_IS_PORTAL_PORT = "is_portal_port"
    }
}
