/*
 * An IOException carrying a list of throwables, so several failures travel as one.
 */
package com.zalvono.sylibx.syapi.webapi.net.exceptions

import java.io.IOException

class BatchApiRequestFailException(val throwableList: List<Throwable>) : IOException()
