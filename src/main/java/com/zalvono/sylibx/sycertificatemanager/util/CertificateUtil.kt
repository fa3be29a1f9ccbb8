package com.zalvono.sylibx.sycertificatemanager.util

import android.content.Context
import java.security.MessageDigest
import java.security.cert.Certificate

/**
 * The server certificates the user trusts, one SHA-256 fingerprint per typed address.
 */
object CertificateUtil {
    private const val PREFERENCE_NAME = "trusted_certificates"

    fun fingerprint(certificate: Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "%02x".format(it) }

    fun getTrustedFingerprint(context: Context, address: String): String? =
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(address, null)

    fun trust(context: Context, address: String, fingerprint: String) {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString(address, fingerprint).apply()
    }
}
