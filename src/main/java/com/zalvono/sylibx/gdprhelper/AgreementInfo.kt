package com.zalvono.sylibx.gdprhelper

/** The user's answer to the consent dialog: the terms, and the usage-data collection choice. */
class AgreementInfo(val isAgreed: Boolean, val isAgreeUdc: Boolean)
