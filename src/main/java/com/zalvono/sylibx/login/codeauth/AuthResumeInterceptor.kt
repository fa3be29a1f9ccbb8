/*
 * Watches successful JSON responses for session-expired errors and, when it finds one, renews the
 * session through a resume call built on a Noise handshake, then sends the request again once.
 * Where the device supports it, each outgoing request also carries the current handshake hash in
 * X-SYNO-HASH, and the first request to need that hash triggers the first resume. The shared
 * noiseHelper and resumedTime are changed only inside synchronized(this), so concurrent requests
 * that all hit expiry do not each run a resume. Resume and info-query requests pass straight
 * through.
 */
package com.zalvono.sylibx.login.codeauth

import android.util.Log
import com.google.gson.Gson
import com.zalvono.sylibx.apivo.vo.base.BaseDataVo
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.interfaces.LogInterface
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import java.io.IOException
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

class AuthResumeInterceptor(
    private val conn: ConnectionManager,
    private val account: String,
    private val noise: NoiseData,
    private val sessionName: String,
    private val extraAuthExpiredErrorCodes: List<Int>? = null
) : Interceptor, LogInterface {
    companion object {
        private const val HEADER_SYNO_HASH = "X-SYNO-HASH"
    }
    private val gson by lazy {
        Gson()
    }

    /**
     * Last completed handshake. It stays null until the first resume and is replaced only after a
     * whole resume succeeds.
     */
    private var noiseHelper: NoiseHelper? = null
    /**
     * Wall-clock milliseconds at which the path without hash support last finished a resume, or
     * null before any resume.
     */
    private var resumedTime: Long? = null

    private val isSupportSynoHash by lazy {
        SynoLoginUtil.isSupportSynoHash(conn.context)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // Skipped requests get no hash and no retry, so a resume call passing through here cannot
        // start another resume.
        if (isResuming(request)) {
            return chain.proceed(request)
        }

        var synoHash: String? = null
        if (isSupportSynoHash) {
            synoHash = getSynoHashHeader()
            if (synoHash != null) {
                request = request.newBuilder().addHeader(HEADER_SYNO_HASH, synoHash).build()
            }
        }
        // Remember which handshake this request was sent with
        val noiseHelper = this.noiseHelper
        val response = chain.proceed(request)
        if (response.isSuccessful) {
            val body = response.body
            if (body?.contentType()?.subtype == "json") {
                // string() consumes the stream, so the body is rebuilt from rawBody before the
                // response is returned.
                val rawBody = body.string()
                try {
                    val jobj = gson.fromJson(rawBody, BaseDataVo::class.java)
                    if (jobj.error != null) {
                        val error = jobj.error!!
                        val webApiError = WebApiException(error.code).webApiErrorCode
                        if (
                            webApiError == WebApiErrorCode.WEBAPI_ERR_SESSION_TIMEOUT ||
                            webApiError == WebApiErrorCode.WEBAPI_ERR_SID_NOT_FOUND ||
                            extraAuthExpiredErrorCodes?.contains(error.code) == true
                        ) {
                            response.close()

                            Log.d(TAG, "Session expired")
                            if (isSupportSynoHash) {
                                // forceResume is true only if no other thread replaced the
                                // handshake since this request was sent. Otherwise the newer hash
                                // is reused without resuming again.
                                synoHash = getSynoHashHeader(forceResume = noiseHelper === this.noiseHelper)
                            } else {
                                // Taken before the lock. Example: A fails at 100 and B at 101; A
                                // resumes and sets 150; B then sees 150 ≥ 101 and skips its own
                                // resume.
                                val requiredResumedTime = System.currentTimeMillis()
                                synchronized(this) {
                                    if (resumedTime == null || resumedTime!! < requiredResumedTime) {
                                        Log.d(TAG, "Start resume session")
                                        resumeSession(noise)
                                        resumedTime = System.currentTimeMillis()
                                    }
                                }
                            }

                            val builder = request.newBuilder()
                            if (isSupportSynoHash && synoHash != null) {
                                builder.removeHeader(HEADER_SYNO_HASH)
                                builder.addHeader(HEADER_SYNO_HASH, synoHash!!)
                            }
                            // The retried response is returned without another check, so each
                            // request is retried at most once.
                            return chain.proceed(builder.build())
                        }
                    }
                } catch (e: WebApiException) {
                    // An invalid-auth error leaves intercept. Other failures are logged, and the
                    // original body is returned.
                    if (e.webApiErrorCode == WebApiErrorCode.WEBAPI_AUTH_ERR_INVALID) {
                        throw e
                    } else {
                        Log.e(TAG, "intercept() failed: $rawBody", e)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "intercept() failed: $rawBody", e)
                }
                val newBody = rawBody.toResponseBody(body.contentType())
                return response.newBuilder().body(newBody).build()
            }
        }
        return response
    }

    private fun printBody(request: Request) {
        // for debugging
        val body = request.body
        val buf = Buffer()
        if (body is FormBody) {
            // Only the first form value is logged.
            val b = body.value(0)
            Log.d(TAG, "body: $b (hash :${hashCode()})")
        } else if (body != null) {
            body.writeTo(buf)
            val b = buf.readUtf8()
            Log.d(TAG, "body: $b (hash :${hashCode()})")
        }
    }

    private fun isResuming(request: Request): Boolean {
        val body = request.body
        val buf = Buffer()
        // Form bodies never match. Other bodies are matched by text prefix, so the same call with
        // its parameters in a different order is not recognised.
        if (body !is FormBody) {
            body?.writeTo(buf)
            val b = buf.readUtf8()
            if (b.startsWith("api=SYNO.API.Auth&method=resume") ||
                b.startsWith("api=SYNO.API.Info&method=query")) {
                return true
            }
        }
        return false
    }

    private fun getSynoHashHeader(forceResume: Boolean = false): String? {
        synchronized(this) {
            if (forceResume || noiseHelper == null) {
                Log.d(TAG, "Start Resume session")
                resumeSession(noise)
            }
            // Exceptions from resumeSession or handshakeHash propagate out through intercept.
            return noiseHelper?.let {
                try {
                    it.handshakeHash
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to get handshake hash")
                    throw e
                }
            }
        }
    }

    @Throws(IOException::class, IllegalStateException::class)
    private fun resumeSession(noise: NoiseData) {
        // Writes the first handshake message, sends it with the account, session name and device
        // id, and reads the reply's kkMessage. The !! operators throw if the data or message is
        // missing. noiseHelper is assigned only at the end, so any failure keeps the previous
        // handshake.
        val newNoiseHelper = NoiseHelper().init(noise)
        val message = newNoiseHelper.write()
        val data = AuthV7WebApi.resumeCall(conn, message, account, sessionName, noise.did).execute().body()
        conn.validate(data)
        val kkMessage = data!!.data?.kkMessage
        newNoiseHelper.read(kkMessage!!)
        noiseHelper = newNoiseHelper
    }
}
