/*
 * Picks a reachable server address from a list of candidate URLs, then queries that server's full
 * API info list. testPortAndQueryAll first runs testPortAndPing, which pings every candidate in
 * parallel and prefers one on the default or user-set port. The winning base URL then goes to
 * doQueryAll, which builds a ConnectionManager, fetches and validates the API info and stores it
 * on that manager. Ping connections use a ConnectionManager subclass that does not follow
 * redirects. Coroutine cancellation reaches callers as QueryAllCancellationException.
 */
package com.zalvono.sylibx.login.util

import android.content.Context
import android.util.Pair
import com.zalvono.sylibx.apivo.vo.ApiInfoVo
import com.zalvono.sylibx.syhttp3.SyHttpClient
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.WebApiInfoCache
import com.zalvono.sylibx.webapi.api.ApiInfoWebApi
import com.zalvono.sylibx.webapi.extension.require
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

object QueryAllUtil {
    /**
     * Shared by the query manager and every ping manager.
     */
    private val webApiInfoCache: WebApiInfoCache = WebApiInfoCache

    private val connectionTimeout = ConnectionManager.CONNECT_TIMEOUT_SEC
    private val readTimeout = ConnectionManager.READ_TIMEOUT_SEC
    /**
     * Seconds the select waits for any ping before it settles for a non-prior-port answer;
     * multiplied by 1000 for onTimeout's milliseconds.
     */
    private val reservedTimeForPrioriPort = 10L

    /**
     * Thrown in place of a coroutine CancellationException, so callers see cancellation as an
     * ExecutionException subtype.
     */
    class QueryAllCancellationException :
        ExecutionException("QueryCallable have been cancelled.")

    suspend fun testPortAndQueryAll(
        context: Context,
        userInputAddress: String,
        urls: List<URL>,
    ): Pair<ConnectionManager, HashMap<String, ApiInfoVo>> {
        val baseUrl = testPortAndPing(
            context = context,
            urls = urls,
        )
        return doQueryAll(
            context = context,
            userInputAddress = userInputAddress,
            httpUrl = baseUrl,
        )
    }

    private suspend fun doQueryAll(
        context: Context,
        userInputAddress: String,
        httpUrl: HttpUrl,
    ): Pair<ConnectionManager, HashMap<String, ApiInfoVo>> = withContext(Dispatchers.IO) {

        // The account is empty because this manager only needs to reach the API info query.
        val connectionManager = ConnectionManager(
            context = context,
            baseUrl = httpUrl,
            account = "",
            userInputAddress = userInputAddress,
            connectionTimeout = connectionTimeout,
            readTimeout = readTimeout,
            webApiInfoCache = webApiInfoCache,
        )

        try {
            val apiInfoVo = ApiInfoWebApi.queryAllAsync(connectionManager).await()
            connectionManager.validate(apiInfoVo)

            // A response without data still yields an empty map rather than null.
            Pair<ConnectionManager, HashMap<String, ApiInfoVo>>(connectionManager, apiInfoVo.data ?: hashMapOf())
        } catch (e: Exception) {
            // Any other failure, including a validation failure, is rethrown unchanged.
            if (e is CancellationException) throw QueryAllCancellationException()
            throw e
        }.also { pair ->
            // keep the queried API info on the connection manager
            pair.first.setWebApiInfo(pair.second)
        }
    }

    private suspend fun testPortAndPing(
        context: Context,
        urls: List<URL>,
    ): HttpUrl = withContext(Dispatchers.IO) {
        if (urls.isEmpty()) throw RuntimeException("urls is empty")
        // With a single candidate no ping is made; its converted URL is used directly.
        if (urls.size == 1) return@withContext urls.first().getHttpUrl()!!

        var lastError: Throwable? = null
        var httpError: Throwable? = null
        var httpsError: Throwable? = null
        var priorPort: Int? = null
        var isAnyCandidateUsePriorPort = false
        val deferredList = mutableListOf<Deferred<HttpUrl?>>()

        var resultFromAnyone: HttpUrl? = null
        try {
            for (host in urls) {
                val url = host.getHttpUrl() ?: continue
                // The prior port comes only from the first convertible URL's scheme: a user-set
                // port or 443 for https, a user-set port or 80 for http.
                if (priorPort == null) {
                    priorPort = if (url.isHttps) {
                        SynoLoginUtil.getCustomDefaultHttpsPort(context)
                            ?: 443
                    } else {
                        SynoLoginUtil.getCustomDefaultHttpPort(context)
                            ?: 80
                    }
                }

                // If no candidate uses the prior port, the first successful ping can be taken
                // without waiting.
                if (priorPort == url.port) isAnyCandidateUsePriorPort = true

                val pingConnectionManager = PingConnectionManager(
                    context = context,
                    baseUrl = url,
                )

                deferredList.add(
                    async {
                        try {
                            ping(connectionManager = pingConnectionManager)
                        } catch (e: Exception) {
                            // Cancellation must propagate so cancel() stops the ping; other
                            // failures are recorded per scheme and turn into a null result.
                            if (e is CancellationException) throw e
                            lastError = e
                            if (pingConnectionManager.baseUrl.isHttps) httpsError = e else httpError = e
                            null
                        }
                    }
                )
            }

            // prefer a result on the prior port; otherwise take the first one that answers
            while (true) {

                if (deferredList.isEmpty())
                    break

                // Returns the first ping to finish, or a null result paired with a job if none
                // finishes within the reserved time.
                val finished = select<Pair<HttpUrl?, Deferred<HttpUrl?>>> {
                    deferredList.forEach { job ->
                        onTimeout(reservedTimeForPrioriPort * 1_000) { Pair(null, job) }
                        job.onAwait { rsl -> Pair(rsl, job) }
                    }
                }

                val completedDeferred = finished.second
                // A timed-out job is still running, so it stays in the list and is awaited again.
                if (completedDeferred.isCompleted)
                    deferredList.remove(completedDeferred)

                val rsl = finished.first
                // Null means a failed ping or a timeout; with a fallback already held, the wait
                // for the prior port ends here.
                if (rsl == null) {
                    if (resultFromAnyone != null) {
                        deferredList.forEach { job -> job.cancel() }
                        break
                    }

                    continue
                }

                // Example: candidates on ports 80 and 5000 with prior port 80. If 5000 answers
                // first it is kept as a fallback; if 80 then answers it wins, but if 80 fails or
                // times out, 5000 is returned.
                if (rsl.port == priorPort) {
                    resultFromAnyone = rsl
                    deferredList.forEach { job -> job.cancel() }
                    break
                } else if (resultFromAnyone == null) {
                    resultFromAnyone = rsl
                    if (!isAnyCandidateUsePriorPort) {
                        deferredList.forEach { job -> job.cancel() }
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Cancellation during the loop becomes QueryAllCancellationException, though a
            // recorded ping error is still thrown before it below.
            lastError = when (e) {
                is CancellationException -> QueryAllCancellationException()
                else -> e.also { it.printStackTrace() }
            }
        }

        if (resultFromAnyone != null) {
            return@withContext resultFromAnyone.require()
        } else {
            // Without a result, an https ping error takes precedence over an http one, then over
            // any other error.
            if (httpsError != null) throw httpsError.require()
            if (httpError != null) throw httpError.require()
            if (lastError != null) throw lastError.require()

            throw RuntimeException("no result")
        }
    }

    /**
     * Adds a trailing slash so relative API paths resolve under the base path; any conversion
     * failure gives null and the candidate is skipped.
     */
    private fun URL.getHttpUrl(): HttpUrl? {
        return try {
            this.toHttpUrlOrNull().require().toString().let {
                if (!it.endsWith("/"))
                    "$it/"
                else it
            }.toHttpUrl()
        } catch (ignored: Exception) {
            null
        }
    }

    internal suspend fun ping(connectionManager: ConnectionManager): HttpUrl = withContext(Dispatchers.IO) {
        val rsl = ApiInfoWebApi.pingAsync(connectionManager).await()
        connectionManager.validate(rsl)
        // Returning the base URL tells the caller which candidate answered.
        connectionManager.baseUrl
    }

    private class PingConnectionManager(
        context: Context,
        baseUrl: HttpUrl,
    ) : ConnectionManager(
        context = context,
        baseUrl = baseUrl,
        account = "",
        userInputAddress = "",
        connectionTimeout = QueryAllUtil.connectionTimeout,
        readTimeout = QueryAllUtil.readTimeout,
        webApiInfoCache = webApiInfoCache,
    ) {
        override fun setupOkHttpBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder {
            // Redirects are not followed, so each candidate is judged by its own response.
            builder.followRedirects(false)
            return builder
        }

        // no certificate interceptor for ping connections
        override fun setupSynoCertificateInterceptor(syHttpClient: SyHttpClient) {}
    }

    @Deprecated(message = "No longer used. Coroutine job can be stopped by job.cancel(), or let it auto exit with coroutineScope")
    fun shutdown() = Unit
}
