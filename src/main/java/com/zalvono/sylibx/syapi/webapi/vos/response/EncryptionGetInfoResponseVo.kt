/*
 * Carries the answer's cipher data; the private setter leaves it read-only outside.
 */
package com.zalvono.sylibx.syapi.webapi.vos.response

import com.zalvono.sylibx.apivo.vo.CipherDataVo

/** SYNO.API.Encryption getinfo. */
class EncryptionGetInfoResponseVo : BasicResponseVo() {
    var data: CipherDataVo? = null
        private set
}
