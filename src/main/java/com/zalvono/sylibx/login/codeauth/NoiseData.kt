package com.zalvono.sylibx.login.codeauth

/** The login's Noise data is the one the web API library keeps (pk, sk, rs, did). */
typealias NoiseData = com.zalvono.sylibx.syapi.webapi.data.NoiseData
