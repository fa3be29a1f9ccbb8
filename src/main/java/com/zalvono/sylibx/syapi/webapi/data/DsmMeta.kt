/*
 * Pairs an API role with a compat serial, mirroring MetaVo.
 */
package com.zalvono.sylibx.syapi.webapi.data

import com.zalvono.sylibx.apivo.model.MetaRole
import com.zalvono.sylibx.apivo.vo.MetaVo

data class DsmMeta(
    val apiRole: MetaRole,
    val compatSerial: Int,
) {
    /**
     * Null MetaVo gives MetaRole.None and serial 0.
     */
    constructor(metaVo: MetaVo?) : this(metaVo?.role ?: MetaRole.None, metaVo?.compatSerial ?: 0)

    fun toMetaVo(): MetaVo = MetaVo(apiRole, compatSerial)
}
