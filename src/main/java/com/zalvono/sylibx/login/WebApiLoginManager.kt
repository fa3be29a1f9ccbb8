/*
 * Wraps the login web API calls made through one ConnectionManager: link check, fetching
 * encryption material, password auth, noise-based auth and resume, logout and suspend. Each call
 * awaits its async request and passes the response to connectionManager.validate before reading
 * any field. Most calls then throw WEBAPI_EMPTY_DATA when data is missing. Both password auth
 * overloads first fetch a fresh CgiEncryption, so each of them makes two requests. The NoiseData
 * returned by the internal auth is what a later resume call feeds back in to build its message.
 */
package com.zalvono.sylibx.login

import android.content.Context
import com.zalvono.sylib.trustdevice.TrustDeviceManager
import com.zalvono.sylibx.login.api.AuthWebApi
import com.zalvono.sylibx.login.api.DeskTimeoutApi
import com.zalvono.sylibx.login.api.EncryptionWebApi
import com.zalvono.sylibx.login.codeauth.AuthV7WebApi
import com.zalvono.sylibx.login.codeauth.NoiseData
import com.zalvono.sylibx.login.codeauth.NoiseHelper
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.syhttp3.util.CgiEncryption
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WebApiLoginManager(
    context: Context,
    internal val connectionManager: ConnectionManager,
) {
    /**
     * Only the application context is kept, so the manager does not keep a passed-in activity
     * alive.
     */
    private val context = context.applicationContext
    /**
     * Returns false instead of throwing when the request or validation fails; those failures are
     * only printed.
     */
    suspend fun checkLink(): Boolean {
        var result = false
        try {
            withContext(Dispatchers.IO) {
                val vo = DeskTimeoutApi.checkAsync(connectionManager).await()
                connectionManager.validate(vo)
                result = vo.success
            }
        } catch (e: Exception) {
            // A cancelled caller stops here instead of going on with false.
            if (e is CancellationException) throw e
            println(e)
        }
        return result
    }

    suspend fun getCgiEncryption(): CgiEncryption {
        return withContext(Dispatchers.IO) {
            val vo = EncryptionWebApi.getEncryptionAsync(connectionManager).await()
            connectionManager.validate(vo)
            val data = vo.data ?: throw WebApiException(WebApiErrorCode.WEBAPI_EMPTY_DATA)
            CgiEncryption().apply {
                setPublicKeyFromB64PKCS(data.publicKey!!)
                setCipherText(data.cipherKey)
                setCipherToken(data.cipherToken)
                // The bias is server seconds minus local seconds. For example, serverTime 1005
                // with a clock of 1000000 ms gives 1005 - 1000 = 5.
                setTimeBias(data.serverTime - (System.currentTimeMillis() / MILLISECONDS_PER_SECOND).toInt())
            }
        }
    }

    /**
     * Perform auth with the given arguments. A returned device id is stored as a trusted device.
     */
    suspend fun auth(account: String, password: String, sessionName: String, authDeviceName: String, otpCode: String?, isTrustDevice: Boolean?): AuthVo {
        return withContext(Dispatchers.IO) {
            val cgiEncryption = getCgiEncryption()
            val vo = AuthWebApi.authAsync(context, cgiEncryption, account, password, sessionName, authDeviceName, otpCode, isTrustDevice, connectionManager).await()
            connectionManager.validate(vo)
            val data = vo.data
            // The device id is stored under the server host and account only when the response
            // carries one.
            data?.did?.let { did ->
                TrustDeviceManager.getInstance(context).addDeviceId(connectionManager.baseUrl.host, account, did)
            }
            // Unlike the other calls, missing data yields an empty AuthVo rather than an
            // exception.
            data ?: AuthVo()
        }
    }

    /**
     * Unlike the public auth, this body runs on the caller's dispatcher; only getCgiEncryption
     * switches to IO.
     */
    internal suspend fun auth(account: String, password: String, existingNoise: NoiseData?, rs: String?, session: String): Pair<AuthVo, NoiseData> {
        // Continue from the stored noise data, otherwise start from the random string
        val noiseHelper = if (existingNoise != null) {
            NoiseHelper().init(existingNoise, true)
        } else {
            NoiseHelper().init(rs)
        }
        val ikMessage = noiseHelper.write()

        val cgiEncryption = getCgiEncryption()
        val vo = AuthV7WebApi.authAsync(connectionManager, cgiEncryption, account, password, ikMessage, session).await()
        connectionManager.validate(vo)

        val data = vo.data ?: throw WebApiException(WebApiErrorCode.WEBAPI_EMPTY_DATA)
        val resultNoiseData = NoiseData(
            noiseHelper.publicKeyString,
            noiseHelper.privateKeyString,
            existingNoise?.rs ?: requireNotNull(rs),
            data.deviceId
        )

        return data.toAuthVo() to resultNoiseData
    }

    /**
     * Resumes without a password or encryption fetch, building its message only from the saved
     * noise and sending the saved did.
     */
    suspend fun auth(account: String, session: String, noise: NoiseData): AuthV7WebApi.ResumeVo {
        val kkMessage = getKkMessage(noise)
        val vo = AuthV7WebApi.resumeAsync(connectionManager, kkMessage, account, session, noise.did).await()
        connectionManager.validate(vo)
        return vo.data ?: throw WebApiException(WebApiErrorCode.WEBAPI_EMPTY_DATA)
    }

    private fun getKkMessage(noiseData: NoiseData): String {
        return NoiseHelper().init(noiseData).write()
    }

    suspend fun logout(sessionName: String): Boolean {
        return withContext(Dispatchers.IO) {
            val vo = AuthWebApi.logoutAsync(sessionName, connectionManager).await()
            connectionManager.validate(vo)
            vo.success
        }
    }

    suspend fun suspend(sessionName: String): Boolean {
        return withContext(Dispatchers.IO) {
            // The session is suspended through the V7 API, while logout goes through AuthWebApi.
            val vo = AuthV7WebApi.suspendAsync(connectionManager, sessionName).await()
            connectionManager.validate(vo)
            vo.success
        }
    }

    fun clearData() {
        connectionManager.clearData()
    }

    fun isSupportTrustDevice(): Boolean {
        return AuthWebApi.canSupportTrustDevice(connectionManager)
    }

    companion object {
        const val MILLISECONDS_PER_SECOND = 1000
    }

}
