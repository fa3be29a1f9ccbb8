/*
 * Unwraps a response's data, throwing WebApiException with WEBAPI_EMPTY_DATA when the data is null
 * instead of returning null.
 */
package com.zalvono.sylibx.login.util

import com.zalvono.sylibx.apivo.vo.base.BaseDataVo
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException

@Throws(WebApiException::class)
fun <T> BaseDataVo<T>.getDataOrThrow(): T =
    data ?: throw WebApiException(WebApiErrorCode.WEBAPI_EMPTY_DATA)
