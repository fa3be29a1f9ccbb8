/*
 * Returns the API info's path, or the given default (entry.cgi unless overridden) when the path is
 * null.
 */
package com.zalvono.sylibx.login.util

import com.zalvono.sylibx.apivo.vo.ApiInfoVo

fun ApiInfoVo.getPath(default: String = "entry.cgi"): String =
    path ?: default
