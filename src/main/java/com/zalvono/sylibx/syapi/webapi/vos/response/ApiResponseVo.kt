package com.zalvono.sylibx.syapi.webapi.vos.response

import com.zalvono.sylibx.apivo.vo.ApiInfoVo

/** SYNO.API.Info query: the APIs by name. */
class ApiResponseVo : BasicResponseVo() {
    var data: Map<String, ApiInfoVo>? = null
        private set
}
