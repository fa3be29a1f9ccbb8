package com.zalvono.sylibx.syapi.webapi.vos.response

import com.zalvono.sylibx.apivo.vo.SidVo

/** SYNO.API.Auth login: the session id and, for a trusted device, its id. */
class LoginResponseVo : BasicResponseVo() {
    var data: SidVo? = null
        private set
}
