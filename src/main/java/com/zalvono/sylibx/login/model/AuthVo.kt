/*
 * Holds a session id, device id and portal flag, built from either of two API result types.
 */
package com.zalvono.sylibx.login.model

import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.zalvono.sylibx.apivo.vo.SidVo
import com.zalvono.sylibx.login.codeauth.AuthV7WebApi
import kotlinx.parcelize.Parcelize

@Parcelize
data class AuthVo(
    val sid: String? = null,
    val did: String? = null,
    @SerializedName("is_portal_port")
    val isPortalPort: Boolean = false
) : Parcelable {
    companion object {
        fun from(v7Vo: AuthV7WebApi.AuthV7Vo): AuthVo {
            return AuthVo(sid = v7Vo.sid, did = v7Vo.deviceId, isPortalPort = v7Vo.isPortalPort)
        }

        fun from(sidVo: SidVo): AuthVo {
            return AuthVo(sid = sidVo.sid, did = sidVo.did, isPortalPort = sidVo.isPortalPort)
        }

        fun toSidVo(authVo: AuthVo): SidVo {
            // Converts by serializing to JSON and parsing that as SidVo, so the mapping rests on
            // JSON names: sid, did and is_portal_port; SidVo fields under other names are not
            // filled.
            return Gson().fromJson(Gson().toJson(authVo), SidVo::class.java)
        }
    }
}
