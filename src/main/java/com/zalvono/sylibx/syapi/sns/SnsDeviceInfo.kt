package com.zalvono.sylibx.syapi.sns

/** The phone a pairing is listed under on the server. */
class SnsDeviceInfo(val name: String, val appVersion: String, val osVersion: String)
