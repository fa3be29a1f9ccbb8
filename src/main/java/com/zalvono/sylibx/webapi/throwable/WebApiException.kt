/*
 * An IOException that carries both the raw numeric error code and its WebApiErrorCode constant,
 * and can be built from either one. The message handed to IOException is computed before the
 * fields are set. getMessage(context) turns the pair into localized text.
 */
package com.zalvono.sylibx.webapi.throwable

import android.content.Context
import java.io.IOException

open class WebApiException : IOException {

    var code: Int = WebApiErrorCode.WEBAPI_ERR_UNKNOWN.code
        protected set

    var webApiErrorCode: WebApiErrorCode = WebApiErrorCode.WEBAPI_ERR_UNKNOWN
        protected set

    protected constructor(message: String) : super(message)

    constructor(webApiErrorCode: WebApiErrorCode) : this(webApiErrorCode.toString()) {
        this.webApiErrorCode = webApiErrorCode
        this.code = webApiErrorCode.code
    }

    constructor(code: Int) : this(getMessageByCode(code)) {
        this.webApiErrorCode = WebApiErrorCode.toErrorCode(code)
        // Keeps the raw code even when it maps to WEBAPI_ERR_UNKNOWN, so getMessage can still show
        // it.
        this.code = code
    }

    open fun getMessage(context: Context) = webApiErrorCode.toString(context, code)

    companion object {
        private fun getMessageByCode(code: Int): String {
            val webApiErrorCode = WebApiErrorCode.toErrorCode(code)
            return if (webApiErrorCode == WebApiErrorCode.WEBAPI_ERR_UNKNOWN) {
                "$webApiErrorCode [$code]"
            } else {
                webApiErrorCode.toString()
            }
        }
    }
}
