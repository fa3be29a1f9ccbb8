package com.zalvono.sylibx.syapi.webapi.vos.response

import com.zalvono.sylibx.syapi.webapi.vos.DownloadVo

/** The answer of a download: where the file went. */
class DownloadResponseVo : BasicResponseVo() {
    var downloadVo: DownloadVo? = null
}
