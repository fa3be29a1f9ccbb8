/*
 * Builds and owns the HTTP stack for one server account: a cookie jar, a SyHttpClient with a
 * certificate interceptor, a Retrofit instance and its cached service proxies. It also keeps a map
 * of API descriptions, which is restored from and saved to a cache keyed by the cookie name. The
 * init block creates these in order and then restores the cached API info. queryAllAsync refreshes
 * that info from the server. addInterceptor rebuilds Retrofit and drops the cached proxies, while
 * clearData wipes the cookies, the client reference, the API cache and any relay record.
 */
package com.zalvono.sylibx.webapi

import android.content.Context
import com.franmontiel.persistentcookiejar.ClearableCookieJar
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.zalvono.sylibx.apivo.vo.ApiInfoVo
import com.zalvono.sylibx.apivo.vo.base.BaseDataVo
import com.zalvono.sylibx.sycertificatemanager.interceptor.SynoCertificateInterceptor
import com.zalvono.sylibx.syhttp3.SyHttpClient
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import com.zalvono.sylibx.webapi.api.ApiInfoWebApi
import com.zalvono.sylibx.webapi.api.WebApiInfo
import com.zalvono.sylibx.webapi.extension.copy
import com.zalvono.sylibx.webapi.extension.require
import com.zalvono.sylibx.webapi.interfaces.LogInterface
import com.zalvono.sylibx.webapi.retrofitConverter.DsmApiConverterFactory
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import com.zalvono.sylibx.webapi.util.CookieUtil
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

open class ConnectionManager(
    context: Context,
    val baseUrl: HttpUrl,
    val account: String,
    val userInputAddress: String,
    cookieJar: ClearableCookieJar? = null,
    private val connectionTimeout: Long = CONNECT_TIMEOUT_SEC,
    private val readTimeout: Long = READ_TIMEOUT_SEC,
    private val webApiInfoCache: WebApiInfoCache = WebApiInfoCache
) : LogInterface {

    /**
     * createSyHttpClient sets this and clearData nulls it, both under synchronized(this) when
     * called after construction.
     */
    private var syHttpClient: SyHttpClient? = null

    private var serviceMap = ConcurrentHashMap<Class<*>, Any>()
    val context: Context = context.applicationContext

    private var cookieName: String
    private var webApiInfo: WebApiInfo
    var clearableCookieJar: ClearableCookieJar
        private set

    private var retrofit: Retrofit
    var webApiService: WebApiService
        private set

    /**
     * Wraps the cookie handler of an existing SyHttpClient as the jar. The passed client itself is
     * not stored, because init builds a new client around that jar.
     */
    constructor(context: Context,
                baseUrl: HttpUrl,
                account: String,
                userInputAddress: String,
                syHttpClient: SyHttpClient,
                connectionTimeout: Long = CONNECT_TIMEOUT_SEC,
                readTimeout: Long = READ_TIMEOUT_SEC) : this(
        context = context,
        baseUrl = baseUrl,
        account = account,
        userInputAddress = userInputAddress,
        cookieJar = SynoClearableCookieJar(syHttpClient.cookieHandler.require()),
        connectionTimeout = connectionTimeout,
        readTimeout = readTimeout
    )

    fun containApi(apiName: String): Boolean {
        return webApiInfo.has(apiName)
    }

    fun getApi(apiName: String): ApiInfoVo {
        return webApiInfo.get(apiName)
    }

    fun getPath(apiName: String): String {
        return getApi(apiName).path ?: "entry.cgi"
    }

    /**
     * Applies the timeouts and the cookie jar, then lets subclasses adjust the builder. It turns
     * off verifyCertificate, adds the certificate interceptor and stores the client in the field.
     */
    private fun createSyHttpClient(): SyHttpClient {
        val syHttpClient = SyHttpClient(setupOkHttpBuilder(OkHttpClient.Builder().apply{
            connectTimeout(connectionTimeout, TimeUnit.SECONDS)
            readTimeout(readTimeout, TimeUnit.SECONDS)
            cookieJar(clearableCookieJar)
        }).build())
        syHttpClient.verifyCertificate = false
        setupSynoCertificateInterceptor(syHttpClient)
        this.syHttpClient = syHttpClient
        return syHttpClient
    }

    protected open fun setupSynoCertificateInterceptor(syHttpClient: SyHttpClient) {
        syHttpClient.addInterceptor(SynoCertificateInterceptor(syHttpClient, context, userInputAddress))
    }

    fun addInterceptor(interceptor: Interceptor) {
        synchronized(this){
            // Recreates the client if clearData dropped it, so the interceptor lands on the client
            // the rebuilt Retrofit uses.
            val realSyHttpClient = this.syHttpClient ?: createSyHttpClient()
            realSyHttpClient.addInterceptor(interceptor)
            retrofit = retrofit.newBuilder().client(realSyHttpClient.client).build()
            webApiService = retrofit.create(WebApiService::class.java)
            // Services made by the old Retrofit would skip the new interceptor.
            serviceMap.clear()
        }
    }

    /**
     * Checks run in order: a null body, then an error object (its code becomes the exception
     * code), then an explicit success of false. A null success with no error passes.
     */
    open fun validate(vo: BaseDataVo<*>?) {
        if (vo == null) throw WebApiException(WebApiErrorCode.WEBAPI_EMPTY_VO)
        if (vo.error != null) throw WebApiException(vo.error!!.code)
        if (vo.success == false) throw WebApiException(WebApiErrorCode.WEBAPI_ERR_UNKNOWN)
    }

    /**
     * The client reference is dropped, but the current retrofit and webApiService keep using the
     * old client until addInterceptor rebuilds them.
     */
    fun clearData() {
        removeCookie()
        synchronized(this){
            this.syHttpClient = null
        }
        removeWebApiInfoCache()

        if (RelayUtil.isQuickConnectId(baseUrl.host)) {
            RelayUtil.clearRelayRecord(RelayRecordKey.getInstance(baseUrl.host, true))
        }
    }

    /**
     * Merges the fetched descriptions into webApiInfo and writes the whole map to the cache. A
     * response without data throws WEBAPI_EMPTY_DATA.
     */
    suspend fun queryAllAsync() {
        val vo = ApiInfoWebApi.queryAllAsync(this).await()
        validate(vo)
        val apiInfo = vo.data
                ?: throw WebApiException(WebApiErrorCode.WEBAPI_EMPTY_DATA)
        setWebApiInfo(apiInfo)
        saveWebApiInfoToCache()
    }

    suspend fun checkAndQueryAllAsync() {
        // SYNO.Entry.Request is used as the marker that API info is already loaded, whether from
        // the cache or from an earlier query.
        if (!containApi("SYNO.Entry.Request")) {
            queryAllAsync()
        }
    }

    fun setWebApiInfo(apiInfo: Map<String, ApiInfoVo>) {
        webApiInfo.putAll(apiInfo)
    }

    fun saveWebApiInfoToCache() {
        webApiInfoCache.set(context, cookieName, webApiInfo.apiMap)
    }

    fun removeWebApiInfoCache() {
        webApiInfoCache.remove(context, cookieName)
    }

    /**
     * A missing or invalid cache adds nothing. Read errors are printed and ignored, so
     * construction still completes.
     */
    private fun restoreWebApiInfo() {
        try {
            val cache = webApiInfoCache.get(context, cookieName)
            if (cache != null && cache.isValid) {
                this.webApiInfo.putAll(cache.webApiInfo)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs after the property initializers above. clearableCookieJar must be set before
     * createSyHttpClient, which reads it.
     */
    init {
        cookieName = CookieUtil.getCookieName(baseUrl, account, context)
        webApiInfo = WebApiInfo()
        clearableCookieJar = cookieJar ?: PersistentCookieJar(SetCookieCache(), EncryptedSharedPrefsCookiePersistor(context, cookieName))
        val syHttpClient = createSyHttpClient()
        retrofit = Retrofit.Builder()
            .client(syHttpClient.client)
            .baseUrl(baseUrl)
            .addConverterFactory(DsmApiConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
        webApiService = retrofit.create(WebApiService::class.java)
        restoreWebApiInfo()
    }

    /**
     * Creates one proxy per interface from the current retrofit and caches it. addInterceptor
     * clears the map, so later calls get proxies bound to the rebuilt Retrofit.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> createApiService(serviceClass: Class<T>): T {
        if(serviceMap[serviceClass]==null){
            serviceMap[serviceClass] = retrofit.create(serviceClass) as Any
        }
        return serviceMap[serviceClass] as T
    }

    /**
     * Keeps only the cookies that would be sent to exceptURI: they are loaded, the whole jar is
     * cleared, and they are saved back under that URL. An unparsable URI returns before anything
     * is cleared.
     */
    fun removeCookieExcept(exceptURI: URI) {
        val url = exceptURI.toHttpUrlOrNull()?: return
        val cookies: MutableList<Cookie> = clearableCookieJar.loadForRequest(url).toMutableList()
        removeCookie()
        clearableCookieJar.saveFromResponse(url, cookies)
    }

    /**
     * Copies each cookie sent to oldURI using copy with the new host and saves the copies for
     * newURI. Nothing is saved if either URI fails to parse or no cookie matches.
     */
    fun cloneCookieByUri(oldURI: URI, newURI: URI) {
        val oldURL = oldURI.toHttpUrlOrNull()?: return
        val newURL = newURI.toHttpUrlOrNull()?: return
        clearableCookieJar.loadForRequest(oldURL).let {
            val copyCookies = mutableListOf<Cookie>()
            it.forEach { copyCookies.add( it.copy(newURI.host) ) }
            if(copyCookies.isNotEmpty())clearableCookieJar.saveFromResponse(newURL, copyCookies)
        }
    }

    /**
     * For example, a server max of 3 with supported 2 and default 1 gives 2, while a server max of
     * 1 gives 1.
     */
    fun getApiMaxVersion(apiName: String, supportedMaxVersion: Int, defaultVersion: Int): Int {
        return if (getApi(apiName).maxVersion >= supportedMaxVersion) {
            supportedMaxVersion
        } else {
            defaultVersion
        }
    }

    private fun removeCookie() {
        clearableCookieJar.clear()
    }

    /**
     * Called after the timeouts and cookie jar are set, so an override may change them.
     */
    protected open fun setupOkHttpBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        return builder
    }

    companion object {
        const val CONNECT_TIMEOUT_SEC : Long = 20L

        const val READ_TIMEOUT_SEC : Long = 30L
    }
}
