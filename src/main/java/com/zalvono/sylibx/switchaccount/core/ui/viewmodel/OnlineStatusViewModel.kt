/*
 * Checks which saved login records can currently be reached and keeps their online flag and
 * hostname up to date while the screen lives. pollOnlineStatus builds one ping job per candidate
 * URL of each record and waits on whichever finishes first. It passes each result through
 * onPingPongFinished, which updates the status and hostname caches and the record wrapper, then
 * schedules that URL again 20 seconds later. Both caches are keyed by the record's hashCode; init
 * restores them and onCleared saves them, so results outlive a single view model.
 */
package com.zalvono.sylibx.switchaccount.core.ui.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.stream.MalformedJsonException
import com.zalvono.sylibx.login.ui.SingleLiveEvent
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecordWrapper
import com.zalvono.sylibx.switchaccount.core.manager.other.util.PackageUtil
import com.zalvono.sylibx.syhttp3.SyHttpClient
import com.zalvono.sylibx.syhttp3.relay.RelayException
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.api.ApiInfoWebApi
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.selects.select
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import retrofit2.HttpException

class OnlineStatusViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "OnlineStatusViewModel"

        /**
         * Stays false here, so online status goes through the process-wide memoryCacheMap and the
         * status file path is not used.
         */
        private const val isEnableToFileCache = false
        private const val FILE_ONLINE_STATUS_CACHE = "all_connection_status_cache"
        private const val FILE_HOSTNAME_CACHE = "all_connection_hostname_cache"
        /**
         * 20 seconds, used both between full cycles when no jobs exist and before each single URL
         * is pinged again.
         */
        private const val POLLING_INTERVAL_MILLS: Long = 20 * 1000

        /**
         * Counted in saves, not time: writeHostnameToCacheFile takes one off each entry, and a
         * read through getHostnameFromCache puts it back to 5.
         */
        private const val HOSTNAME_CACHE_TTL = 5

        /**
         * Lives in the companion, so it holds the last saved status map across view model
         * instances for as long as the process runs.
         */
        private val memoryCacheMap by lazy { LinkedHashMap<String, Boolean>() }
    }

    private val context = application.applicationContext
    /**
     * Guarded by synchronized in getConnectionManager; keyed by the URL's full string.
     */
    private val connections = ConcurrentHashMap<String, ConnectionManager>()

    private var pollJob: Job? = null

    // (hashCode, IsOnlineStatus)
    private val statusCacheMap: ConcurrentHashMap<String, Boolean> by lazy { ConcurrentHashMap() }
    /**
     * Cache key to hostname entry; read and written from the polling coroutine on the IO
     * dispatcher and from callers on other threads.
     */
    private val hostnameCacheMap: ConcurrentHashMap<String, HostnameTTLCache> by lazy { ConcurrentHashMap() }

    /**
     * Posted with postValue, because the polling loop runs off the main thread.
     */
    var recordWrapperUpdate: SingleLiveEvent<HistoryRecordWrapper> = SingleLiveEvent(null)

    /**
     * Client with certificate verification turned off, used only for the hostname request in
     * getHostname.
     */
    private val noSSLCheckOkHttpClient by lazy {
        SyHttpClient().apply {
            setVerifyCertificate(false)
        }.client
    }

    /**
     * Both flags are read once at construction and gate every cache read, write and hostname query
     * below.
     */
    private val isSupportQueryHostname: Boolean = PackageUtil.isSupportAllConnectionQueryHostname(context)
    private val isSupportOnlineStatus: Boolean = PackageUtil.isSupportAllConnectionOnlineStatus(context)

    /**
     * Saves caches before super.onCleared(); writeHostnameToCacheFile also ages and prunes
     * hostname entries as it writes.
     */
    override fun onCleared() {
        if (isSupportOnlineStatus) {
            if (isEnableToFileCache) {
                writeToCacheFile()
            } else {
                writeToMemoryCache()
            }
        }

        if (isSupportQueryHostname) {
            writeHostnameToCacheFile()
        }

        super.onCleared()
    }

    /**
     * Runs after the property initializers above, so the support flags and lazy maps are ready
     * when the caches are restored.
     */
    init {
        if (isSupportOnlineStatus) {
            if (isEnableToFileCache) {
                readFromCacheFile()
            } else {
                readFromMemoryCache()
            }
        }

        if (isSupportQueryHostname) {
            readHostnameFromCacheFile()
        }
    }

    /**
     * Maps a ping to true (online), false (unreachable) or null (cancelled, meaning no answer).
     * Network, relay, JSON and other IO failures count as offline.
     */
    @VisibleForTesting
    internal suspend fun doPingPong(connectionManager: ConnectionManager): Boolean? {
        return try {
            ApiInfoWebApi.pingAsync(connectionManager)
                .await().success
        } catch (e: CancellationException) {
            // Cancellation yields null, so callers leave the stored status as it was.
            null
        } catch (e: Exception) {
            when (e) {
                is MalformedJsonException,
                is SocketTimeoutException,
                is ConnectException,
                is SocketException,
                is UnknownHostException,
                is RelayException,
                is IOException -> {
                    false
                }

                is HttpException -> {
                    // An HTTP error still proves a server answered, so only 502 and 504 (gateway
                    // errors) count as offline and any other code counts as online.
                    when (e.code()) {
                        502, 504 -> {
                            false
                        }

                        else -> {
                            Log.w(TAG, "Unexpected http status code")
                            e.printStackTrace()
                            true
                        }
                    }
                }

                else -> {
                    Log.w(TAG, "Unexpected exception")
                    e.printStackTrace()
                    false
                }
            }
        }
    }

    /**
     * Ties one in-flight ping to the record it belongs to and the exact URL it targets; httpUrl
     * tells apart jobs of the same record.
     */
    @VisibleForTesting
    internal data class PingPongRequestJob(
        val deferred: Deferred<Boolean?>,
        val historyRecordWrapper: HistoryRecordWrapper,
        val httpUrl: HttpUrl,
    )

    /**
     * isUpdated is true only when the wrapper's status or hostname changed, and only then does the
     * poll loop post an update.
     */
    @VisibleForTesting
    internal data class PingPongResult(
        val isOnline: Boolean?,
        val job: PingPongRequestJob,
        val isUpdated: Boolean = false,
    )

    /**
     * Expands each record into every possible URL for its address and scheme and starts one ping
     * per URL at once in the given scope. Records with no login data, and strings that are not
     * valid URLs, add no job.
     */
    private suspend fun createInitJobs(
        coroutineScope: CoroutineScope,
        recordWrappers: List<HistoryRecordWrapper>,
    ): MutableList<PingPongRequestJob> {
        return mutableListOf<PingPongRequestJob>().apply {
            recordWrappers.forEach { wrapper ->
                wrapper.mHistoryRecord.toLoginDataOrNull()?.run {
                    SynoLoginUtil.getPossibleUrlList(
                        context,
                        userInputAddress,
                        isHttps,
                    )
                }?.forEach {
                    it.toHttpUrlOrNull()?.let { url ->
                        val httpUrl = ensureTrailingSlash(url)
                        val connectionManager = getConnectionManager(httpUrl)
                        // async starts the ping right away; the deferred is only read later
                        // through select in pollOnlineStatus.
                        val job = coroutineScope.async {
                            doPingPong(connectionManager)
                        }
                        add(PingPongRequestJob(job, wrapper, httpUrl))
                    }
                }
            }
        }
    }

    /**
     * Example: record with URLs A and B. A fails while B is still pending, so isLastPort is false
     * and the result is reported as offline without touching the status cache. If B then also
     * fails, it is the last one, and false is stored.
     */
    @VisibleForTesting
    internal suspend fun onPingPongFinished(
        job: PingPongRequestJob,
        isLastPort: Boolean,
        isOnline: Boolean?,
    ): PingPongResult {
        val historyRecordWrapper = job.historyRecordWrapper
        var isRecordUpdated = false

        // Online device to query hostname
        if (isSupportQueryHostname && isOnline == true) {
            // The hostname is fetched only for a reachable URL, and only when no usable entry
            // exists or a refresh was asked for.
            val cacheKey = getCacheKey(historyRecordWrapper.mHistoryRecord)

            // Update hostname in memory cahche map
            val cache = hostnameCacheMap[cacheKey]
            // Replacing the entry below with a fresh HostnameTTLCache also clears
            // isRefreshRequired and resets its TTL.
            if (cache == null || cache.hostname.isEmpty() || cache.isRefreshRequired) {
                // Get hostname and set into cache
                val hostname = getHostname(job.httpUrl)
                // A failed or unmatched request returns null and leaves any old entry in place.
                if (hostname != null && hostname.isNotEmpty()) {
                    isRecordUpdated = true

                    hostnameCacheMap[cacheKey] = HostnameTTLCache(hostname)
                    historyRecordWrapper.mHostname = hostname
                }
            }
        }

        // Report this job to caller
        if (isOnline == false && isLastPort.not()) {
            // Offline on one URL is not final while the record still has other URLs to try.
            return PingPongResult(false, job)
        }

        // Update online status in memory cahche map
        if (isSupportOnlineStatus && isOnline != null) {
            // The cache and wrapper are written only on a change, so repeated equal results post
            // nothing.
            if (historyRecordWrapper.isOnline != isOnline) {
                statusCacheMap[getCacheKey(historyRecordWrapper.mHistoryRecord)] = isOnline

                historyRecordWrapper.isOnline = isOnline
                isRecordUpdated = true
            }
        }

        return PingPongResult(isOnline, job, isRecordUpdated)
    }

    /**
     * The returned Job owns every ping deferred as a child, so cancelling it through
     * stopPollOnlineStatus or startPollOnlineStatus stops all pending pings.
     */
    fun pollOnlineStatus(recordWrappers: List<HistoryRecordWrapper>) =
        viewModelScope.launch(Dispatchers.IO) {
            // Each later suspension point checks isActive the same way, so a cancelled poll stops
            // creating new jobs.
            if (!isActive) return@launch
            var initJobs = createInitJobs(this, recordWrappers)
            var jobs = initJobs.toMutableList()

            while (true) {
                // If list is empty, this ping cycle finished
                if (jobs.isEmpty()) {
                    // jobs is empty only when no record gave a valid URL, because each finished
                    // job is otherwise recreated. In that case the loop waits and rebuilds from
                    // the same list.
                    if (isRunningTest()) break

                    delay(POLLING_INTERVAL_MILLS)
                    if (!isActive) return@launch

                    initJobs = createInitJobs(this, recordWrappers)
                    jobs = initJobs.toMutableList()
                } else {
                    // Select first finished request job in list
                    val item = select {
                        // select resumes with the result of whichever deferred completes first;
                        // the rest stay pending for the next pass.
                        jobs.forEach { i ->
                            try {
                                i.deferred.onAwait {
                                    // This is the last URL of the host if no other URL of it is still pending
                                    val jobsWithSameHost = initJobs.filter {
                                        // initJobs loses each job as it finishes and never gets
                                        // the recreated ones. Once a record's other first-round
                                        // URLs are gone, every later result of that record counts
                                        // as the last port.
                                        it.historyRecordWrapper == i.historyRecordWrapper && it.httpUrl != i.httpUrl
                                    }
                                    return@onAwait onPingPongFinished(i, jobsWithSameHost.isEmpty(), it)
                                }
                            } catch (e: Exception) {
                                PingPongResult(false, i)
                            }
                        }
                    }

                    if (item.isUpdated) {
                        recordWrapperUpdate.postValue(item.job.historyRecordWrapper)
                    }

                    // Cancel remaining jobs with same HistoryRecord
                    val includeSameHostJobs = jobs.filter {
                        // Once one URL of a record answers online, its sibling pings are cancelled
                        // and dropped, so from then on only that URL is polled for the record.
                        it.historyRecordWrapper == item.job.historyRecordWrapper && it.httpUrl != item.job.httpUrl
                    }
                    if (item.isOnline == true && includeSameHostJobs.isNotEmpty()) {
                        includeSameHostJobs.forEach { it.deferred.cancel() }
                        initJobs.removeAll(includeSameHostJobs)
                        jobs.removeAll(includeSameHostJobs)
                    }

                    // Removed from both lists before the copy is added, so each URL has at most
                    // one pending job.
                    initJobs.remove(item.job)
                    jobs.remove(item.job)

                    // Recreate this job to next cycle
                    if (!isRunningTest()) {
                        // Each URL runs on its own 20-second schedule, counted from its own last
                        // result rather than from a shared cycle.
                        jobs.add(
                            item.job.copy(deferred = async {
                                delay(POLLING_INTERVAL_MILLS)
                                doPingPong(getConnectionManager(item.job.httpUrl))
                            })
                        )
                    }

                    // On cancellation the pending deferreds are cancelled directly before the loop
                    // ends.
                    if (!isActive) {
                        jobs.forEach { it.deferred.cancel() }
                        break
                    }
                }
            }
        }

    // Returns the cached hostname and renews its TTL
    fun getHostnameFromCache(historyRecord: HistoryRecord): String? {
        // Reading renews the TTL, so hostnames still shown survive the pruning in
        // writeHostnameToCacheFile.
        val cache = hostnameCacheMap[getCacheKey(historyRecord)]
        cache?.update()
        return cache?.hostname
    }

    // Refresh hostname next time for this historyRecord
    fun refreshHostnameCacheNextTime(historyRecord: HistoryRecord) {
        // Only marks the entry; the next online result for this record fetches the hostname again
        // in onPingPongFinished.
        if (isSupportQueryHostname) {
            hostnameCacheMap[getCacheKey(historyRecord)]?.refreshNextTime()
        }
    }

    fun getStatusFromCache(historyRecord: HistoryRecord): Boolean? {
        return statusCacheMap[getCacheKey(historyRecord)]
    }

    /**
     * Records with the same hashCode share one cache entry in both maps.
     */
    private fun getCacheKey(historyRecord: HistoryRecord): String {
        return historyRecord.hashCode().toString()
    }

    /**
     * Cancels any running poll first, so at most one polling loop exists per view model.
     */
    fun startPollOnlineStatus(recordWrappers: List<HistoryRecordWrapper>) {
        pollJob?.cancel()
        pollJob = pollOnlineStatus(recordWrappers)
    }

    fun stopPollOnlineStatus() {
        pollJob?.let {
            it.cancel()
            pollJob = null
        }
    }

    /**
     * Replaces the whole shared map, so status of records not polled by this instance is dropped.
     */
    private fun writeToMemoryCache() {
        memoryCacheMap.clear()
        memoryCacheMap.putAll(statusCacheMap)
    }

    /**
     * putAll keeps any entry already present in statusCacheMap only when the shared map has no
     * value for that key.
     */
    private fun readFromMemoryCache() {
        statusCacheMap.putAll(memoryCacheMap)
    }

    /**
     * Writes the status map with Java serialization into the app cache directory; any failure is
     * swallowed.
     */
    private fun writeToCacheFile() {
        val file = File(context.cacheDir, FILE_ONLINE_STATUS_CACHE)
        try {
            file.createNewFile()
            FileOutputStream(file).also { fos ->
                ObjectOutputStream(fos).also {
                    it.writeObject(statusCacheMap)
                    it.flush()
                    it.close()
                }
                fos.flush()
                fos.close()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * A missing or unreadable file leaves statusCacheMap unchanged.
     */
    private fun readFromCacheFile() {
        try {
            val file = File(context.cacheDir, FILE_ONLINE_STATUS_CACHE)
            FileInputStream(file).use { fis ->
                ObjectInputStream(fis).use {
                    @Suppress("UNCHECKED_CAST")
                    val obj = it.readObject() as Map<String, Boolean>
                    it.close()
                    fis.close()

                    val map = LinkedHashMap<String, Boolean>().apply {
                        // Only values whose runtime class is exactly the boxed Boolean are copied
                        // in.
                        obj.forEach { (key, value) ->
                            if (value.javaClass == Boolean::class.javaObjectType) {
                                put(key, value)
                            }
                        }
                    }
                    statusCacheMap.putAll(map)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * ttl is part of the constructor, so it is serialized and counted down across saves;
     * isRefreshRequired is not in equals.
     */
    private data class HostnameTTLCache(
        val hostname: String,
        var ttl: Int = HOSTNAME_CACHE_TTL
    ) : Serializable {
        /**
         * Set only through refreshNextTime; it stays true until onPingPongFinished replaces the
         * entry.
         */
        var isRefreshRequired = false
            private set

        fun update() {
            ttl = HOSTNAME_CACHE_TTL
        }

        fun refreshNextTime() {
            isRefreshRequired = true
        }

        /**
         * Example: a new entry with ttl 5 that is never read goes 4, 3, 2, 1 over four saves and
         * is dropped at the fifth, when it reaches 0.
         */
        fun elapse() {
            ttl--
        }

        fun isExpired(): Boolean {
            return ttl <= 0
        }
    }

    /**
     * Aging is applied to the live entries in hostnameCacheMap, then only the unexpired ones are
     * written to the file.
     */
    private fun writeHostnameToCacheFile() {
        val map = LinkedHashMap<String, HostnameTTLCache>().apply {
            hostnameCacheMap.entries.forEach {
                it.value.elapse()
                if (!it.value.isExpired()) {
                    put(it.key, it.value)
                }
            }
        }

        val file = File(context.cacheDir, FILE_HOSTNAME_CACHE)
        try {
            file.createNewFile()
            FileOutputStream(file).also { fos ->
                ObjectOutputStream(fos).also {
                    it.writeObject(map)
                    it.flush()
                    it.close()
                }
                fos.flush()
                fos.close()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Restores entries with their remaining ttl; a missing file or a failed cast leaves the map
     * empty.
     */
    private fun readHostnameFromCacheFile() {
        try {
            val file = File(context.cacheDir, FILE_HOSTNAME_CACHE)
            FileInputStream(file).use { fis ->
                ObjectInputStream(fis).use {
                    @Suppress("UNCHECKED_CAST")
                    val obj = it.readObject() as Map<String, HostnameTTLCache>
                    it.close()
                    fis.close()

                    val map = LinkedHashMap<String, HostnameTTLCache>().apply {
                        // Entries whose runtime class is not exactly HostnameTTLCache are skipped.
                        obj.forEach { (key, value) ->
                            if (value.javaClass == HostnameTTLCache::class.java) {
                                put(key, value)
                            }
                        }
                    }
                    hostnameCacheMap.putAll(map)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * The base URL ends in an empty segment from ensureTrailingSlash, which OkHttp replaces with
     * the first added segment, giving ".../webapi/entry.cgi?..." under the base path.
     */
    private fun createGetHostnameRequest(httpUrl: HttpUrl): Request {
        val url = httpUrl.newBuilder().addPathSegment("webapi").addPathSegment("entry.cgi")
            .addQueryParameter("api", "SYNO.Core.Desktop.SessionData").addQueryParameter("version", "1")
            .addQueryParameter("method", "getjs_mobile").build()
        return Request.Builder().url(url).get().build()
    }

    /**
     * Bridges OkHttp's enqueue callback into a suspend call. A network failure, or any exception
     * while the callback runs, ends up as null through the catch below.
     */
    private suspend fun getHostname(httpUrl: HttpUrl): String? {
        try {
            val hostname = suspendCancellableCoroutine<String?> { continuation ->
                val request = createGetHostnameRequest(httpUrl)
                // Cancelling the calling coroutine cancels the HTTP call as well.
                noSSLCheckOkHttpClient.newCall(request).also { call ->
                    continuation.invokeOnCancellation {
                        call.cancel()
                    }
                    call.enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            continuation.resumeWithException(e)
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // The response code is not checked; any body that contains the pattern
                            // yields a hostname, and an empty body yields null.
                            val matcher = hostnamePattern.matcher(response.body?.string() ?: "")
                            val result = if (matcher.find()) matcher.group(1) else null
                            continuation.resume(result) { }
                        }
                    })
                }
            }
            return hostname
        } catch (e: Exception) { }
        return null
    }

    /**
     * Captures the quoted value after a "hostname" key laid out with spaces around the colon and
     * followed by a comma; a value containing a quote does not match.
     */
    @VisibleForTesting
    internal val hostnamePattern: Pattern by lazy { Pattern.compile("\"hostname\" : \"([^\"]*)\",") }

    private fun ensureTrailingSlash(httpUrl: HttpUrl): HttpUrl {
        // An OkHttp URL with an empty path still has one empty segment, so a bare host is returned
        // unchanged.
        return if (httpUrl.pathSegments.last() == "") httpUrl else httpUrl.newBuilder()
            .addPathSegment("")
            .build()
    }

    /**
     * The lock makes lookup and creation one step for callers on different IO threads.
     */
    @VisibleForTesting
    internal fun getConnectionManager(httpUrl: HttpUrl) = synchronized(connections) {
        // With no stored manager for this URL string, a new ConnectionManagerImpl is built for
        // this call.
        connections[getConnectionId(httpUrl)] ?: createConnectionManager(httpUrl)
    }

    private fun getConnectionId(httpUrl: HttpUrl): String {
        return httpUrl.toString()
    }

    private fun createConnectionManager(httpUrl: HttpUrl): ConnectionManager {
        return ConnectionManagerImpl(httpUrl, context)
    }

    /**
     * When true, the poll loop stops after the first round instead of recreating jobs and waiting.
     */
    private fun isRunningTest() = false
}
