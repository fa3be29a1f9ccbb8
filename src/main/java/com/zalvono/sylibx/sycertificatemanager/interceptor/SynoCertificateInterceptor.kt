package com.zalvono.sylibx.sycertificatemanager.interceptor

import android.content.Context
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtil
import com.zalvono.sylibx.syhttp3.SyHttpClient
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Trust on first use for a client that accepts any certificate: the first certificate a server
 * shows for the address the user typed is kept, and a later, different one fails the request with
 * SSLPeerUnverifiedException until the user accepts it. Plain http passes unchecked.
 */
class SynoCertificateInterceptor(
    private val syHttpClient: SyHttpClient,
    context: Context,
    private val userInputAddress: String,
) : Interceptor {
    private val context: Context = context.applicationContext

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (syHttpClient.verifyCertificate) return response
        val certificate = response.handshake?.peerCertificates?.firstOrNull() ?: return response
        val fingerprint = CertificateUtil.fingerprint(certificate)
        when (CertificateUtil.getTrustedFingerprint(context, userInputAddress)) {
            null -> CertificateUtil.trust(context, userInputAddress, fingerprint)
            fingerprint -> Unit
            else -> {
                response.close()
                throw SSLPeerUnverifiedException("The certificate of $userInputAddress has changed")
            }
        }
        return response
    }
}
