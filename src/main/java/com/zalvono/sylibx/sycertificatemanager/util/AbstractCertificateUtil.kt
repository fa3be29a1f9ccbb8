package com.zalvono.sylibx.sycertificatemanager.util

/** What a screen does once the user has answered about a station's certificate. */
abstract class AbstractCertificateUtil {
    interface CallBack {
        /** The certificate is trusted now: the connection may be tried again. */
        fun trust()

        fun unTrust()
    }
}
