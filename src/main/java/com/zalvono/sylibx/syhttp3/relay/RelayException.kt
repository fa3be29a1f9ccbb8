package com.zalvono.sylibx.syhttp3.relay

import java.io.IOException

/**
 * A failure of the QuickConnect relay; errno is the relay's error number.
 */
class RelayException(val errno: Int, message: String? = null) : IOException(message ?: "relay error $errno")
