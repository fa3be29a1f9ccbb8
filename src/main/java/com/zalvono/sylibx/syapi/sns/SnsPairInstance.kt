package com.zalvono.sylibx.syapi.sns

/** An app's package paired for push notifications, and the push target (the provider's token) it goes to. */
class SnsPairInstance(val packageName: String, val targetId: String)
