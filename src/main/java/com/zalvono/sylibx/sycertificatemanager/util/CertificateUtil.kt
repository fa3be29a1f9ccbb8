package com.zalvono.sylibx.sycertificatemanager.util

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.zalvono.sylibx.sycertificatemanager.core.R
import com.zalvono.sylibx.sycertificatemanager.ui.activity.AbstractCertificateManageActivity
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

    /**
     * A station's certificate was refused (it changed since it was trusted): the user is asked.
     * Trusting forgets the old certificate, so the next connection keeps the new one, and calls
     * callBack.trust() to try again; otherwise callBack.unTrust().
     */
    fun handleCertificateError(
        address: String?,
        throwable: Throwable,
        activity: FragmentActivity,
        callBack: AbstractCertificateUtil.CallBack?,
        certificateManageActivityClass: Class<out AbstractCertificateManageActivity>,
    ) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.certificate_untrusted_title)
            .setMessage(activity.getString(R.string.certificate_untrusted_message, address.orEmpty()))
            .setPositiveButton(R.string.certificate_trust) { _, _ ->
                address?.let { activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().remove(it).apply() }
                callBack?.trust()
            }
            .setNegativeButton(R.string.certificate_do_not_trust) { _, _ -> callBack?.unTrust() }
            .setCancelable(false)
            .show()
    }
}
