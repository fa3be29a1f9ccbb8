package com.zalvono.sylibx.syapi.webapi.vos.response

import com.zalvono.sylibx.apivo.vo.base.BaseVo

/** A web API answer: success, or the error with its code. Subclasses add their own "data". */
open class BasicResponseVo : BaseVo() {
    val isSuccess: Boolean
        get() = success
}
