package com.zalvono.sylibx.syapi.webapi.vos

/** A finished download: the file written while loading, the file asked for, and the bytes it holds. */
class DownloadVo {
    @JvmField var filePathTemp: String? = null
    @JvmField var filePath: String? = null
    @JvmField var size: Long = 0
}
