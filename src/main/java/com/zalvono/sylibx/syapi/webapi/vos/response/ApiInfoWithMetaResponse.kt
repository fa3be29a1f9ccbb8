/*
 * Response whose JSON "data" field Gson fills as a DsmQueryInfoVo; it stays null when absent and
 * is read-only outside the class.
 */
package com.zalvono.sylibx.syapi.webapi.vos.response

import com.google.gson.annotations.SerializedName
import com.zalvono.sylibx.apivo.vo.DsmQueryInfoVo

class ApiInfoWithMetaResponse : BasicResponseVo() {
    @SerializedName("data")
    var data: DsmQueryInfoVo? = null
        private set
}
