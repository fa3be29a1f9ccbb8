/*
 * Completes a code-based sign-in on an open connection. It fetches, validates and caches the
 * server's API info, then authenticates with the code. Any returned device id is recorded as
 * trusted. Processing stops if hasSuggestConn reports true; otherwise it tries AMFA registration
 * and finishes login on the main dispatcher.
 */
package com.zalvono.sylibx.login

import com.zalvono.sylib.trustdevice.TrustDeviceManager
import com.zalvono.sylibx.login.codeauth.NoiseData
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.util.ObjectProvider
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.api.ApiInfoWebApi
import com.zalvono.sylibx.webapi.extension.require
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl

internal suspend fun LoginManager.internalDoCodeAuthBody(
    scope: CoroutineScope,
    conn: ConnectionManager,
    address: String,
    account: String,
    isHttps: Boolean,
    code: String,
    rs: String,
    baseUrl: HttpUrl
) {
    val queryVo = ApiInfoWebApi.queryAllAsync(conn).await()
    conn.validate(queryVo)
    // Null data raises WEBAPI_EMPTY_DATA, which aborts before any auth request.
    conn.setWebApiInfo(queryVo.data ?: throw WebApiException(WebApiErrorCode.WEBAPI_EMPTY_DATA))
    conn.saveWebApiInfoToCache()

    scope.ensureActive()

    val noiseData: NoiseData? = LoginManager.getNoiseDataFromSwitchAccount(LoginData(address, account, isHttps))
    // Noise saved for this address, account and HTTPS triple is reused with rs as its two-factor
    // code; otherwise a fresh code auth runs.
    val (authVo, noise) = if (noiseData != null) {
        codeAuthHelper.require().codeAuthWithExistingNoise(conn, code, noiseData.copy(twoFaAuthCode = rs))
    } else {
        codeAuthHelper.require().codeAuth(conn, code, rs)
    }
    val did = authVo.did
    // The device id is stored only when auth returns one, keyed by connection host and account.
    if (did != null) {
        TrustDeviceManager.getInstance(context).addDeviceId(conn.baseUrl.host, account, did)
    }

    // This carries the noise returned by auth, so later steps use it rather than any saved noise.
    val loginData = LoginData(address, account, isHttps, noise = noise, baseUrl = baseUrl)
    loginHandler?.validateAfterAuthenticated(conn, loginData)

    if (hasSuggestConn(conn, authVo, loginData)) {
        return
    }
    tryRegisterAmfa(conn, loginData)

    // Finishing runs on the main dispatcher and is skipped if cancellation happened during the
    // switch.
    withContext(ObjectProvider.provideMainDispatcher()) {
        ensureActive()
        doLoginFinish(authVo, loginData)
    }
}
