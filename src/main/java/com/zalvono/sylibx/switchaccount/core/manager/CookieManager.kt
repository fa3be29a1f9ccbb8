/*
 * Keeps the cookies of each login in a map keyed by the hashCode of a HistoryRecord, and stores
 * the whole map in SharedPreferences after encrypting it with KsHelper. The map is read, decrypted
 * and parsed with Gson the first time it is used. After that, each change writes the full map
 * back. setCookieData takes cookies from a CookieJar. The two getters return a clone of an entry,
 * either requiring the IDCookie or with it removed. removeCookieData drops only the IDCookie. All
 * access to the map runs inside @Synchronized methods of the single instance.
 */
package com.zalvono.sylibx.switchaccount.core.manager

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvono.sylib.security.KsHelper
import com.zalvono.sylib.security.data.KsCipherData
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.ConnectionInfoProvider
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.manager.other.model.CookieData
import com.zalvono.sylibx.webapi.extension.require
import okhttp3.CookieJar

internal class CookieManager private constructor(context: Context) {
    companion object {
        private const val PREF_NAME = "synoCookies.pref"
        private const val KEY = "mycookies"

        private var instance: CookieManager? = null
        /**
         * The first call builds and caches the instance. Later calls ignore their context
         * argument.
         */
        @Synchronized
        @JvmStatic
        fun getInstance(context: Context): CookieManager {
            return instance ?: CookieManager(context).also { instance = it }
        }
    }

    private val mPref: SharedPreferences by lazy {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Deferring the read means preferences are decrypted only on the first set, get or remove.
     */
    private val mAllCookieData = lazy {
        readFromPreference()
    }

    private val mKsHelper = KsHelper.get(context.applicationContext)

    @Synchronized
	fun setCookieData(loginData: LoginData, cookieJar: CookieJar, authVo: AuthVo) {
		// Without an account, an address or a base URL, nothing is stored and no error is
		// reported.
		if (loginData.account.isNullOrEmpty()
                || loginData.userInputAddress.isNullOrEmpty()
                || loginData.baseUrl == null
        ) {
			return
        }

        val historyRecord = HistoryRecord(loginData, null)
        val baseHttpUrl = loginData.baseUrl.require()
        // Cookies are looked up for the URL parsed from the base URL, and CookieData keeps both
        // URLs.
        val realHttpUrl = SynoLoginUtil.parseRealUrl(baseHttpUrl)
		val hashCode = historyRecord.hashCode()
        // If the jar has no cookies for that URL, the method returns early and any earlier entry
        // for this login stays as it was.
        val cookies = cookieJar.loadForRequest(realHttpUrl).ifEmpty { return }
        val cookieData = CookieData(baseHttpUrl, realHttpUrl, cookies.toMutableList(), authVo)
        // Storing under the same key replaces the previous entry for this login.
        mAllCookieData.value[hashCode] = cookieData
		saveToPreference()
	}

	@Synchronized
    fun removeCookieData(historyRecord: HistoryRecord)  {
		val hashCode = historyRecord.hashCode()
        // The method returns without saving when there is no entry, no cookie list or no IDCookie.
        val cookieData = mAllCookieData.value[hashCode] ?: return
        val cookies = cookieData.cookies ?: return
		val idCookie = cookieData.IDCookie ?: return
		// Only the IDCookie is removed. The other cookies and the AuthVo stay stored.
		cookies.remove(idCookie)
        mAllCookieData.value[hashCode] = cookieData
		saveToPreference()
	}

	@Synchronized
	fun removeCookieData(loginData: LoginData) {
        removeCookieData(HistoryRecord(loginData, null))
    }

	fun getCookieData(connectionInfoProvider: ConnectionInfoProvider): CookieData? {
		return getCookieDataInternal(connectionInfoProvider, false)
	}

	fun getCookieDataExcludeID(connectionInfoProvider: ConnectionInfoProvider): CookieData? {
        return getCookieDataInternal(connectionInfoProvider, true)
    }

	@Synchronized
    private fun getCookieDataInternal(connectionInfoProvider: ConnectionInfoProvider, excludeID: Boolean): CookieData? {
        if (connectionInfoProvider.userInputAddress.isNullOrEmpty() || connectionInfoProvider.account.isNullOrEmpty()) {
            return null
        }
        val hashKey = HistoryRecord(connectionInfoProvider.userInputAddress, connectionInfoProvider.account, null, connectionInfoProvider.isHttps, null, null)
        // The key is built from the address, the account and isHttps, so it must hash the same as
        // the HistoryRecord that setCookieData built from LoginData, or the lookup misses.
        val cookieData = mAllCookieData.value[hashKey.hashCode()]?.clone() ?: return null
        val cookies = cookieData.cookies ?: return null
        val IDCookie = cookieData.IDCookie
        // With excludeID set, the IDCookie is removed from the clone. Without it, an entry that
        // has no IDCookie gives null.
        if (excludeID) {
            cookies.remove(IDCookie)
        } else if (IDCookie == null) {
            return null
        }
        return cookieData
    }


	@Synchronized
    private fun readFromPreference(): MutableMap<Int, CookieData> {
        val type = object : TypeToken<MutableMap<Int, CookieData>>() {}.type
        val preferenceValue = mPref.getString(KEY, "")
        return try {
            val cipherData = KsCipherData.fromEncoded(preferenceValue)
            // If mKsHelper is null, cookieValue is null, Gson returns null and the result is an
            // empty map.
            val cookieValue = cipherData?.let { mKsHelper?.decryptAsString(cipherData, "") }
            Gson().fromJson<MutableMap<Int, CookieData>>(cookieValue, type)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: mutableMapOf()
    }

	@Synchronized
    private fun saveToPreference() {
        var cookieValue = Gson().toJson(mAllCookieData.value)
        if (cookieValue.isNotEmpty()) {
            // When KsHelper is null or gives no encoded form, the JSON text itself is what gets
            // written.
            val cipherData = mKsHelper?.encrypt(cookieValue)
            if (cipherData?.encoded != null) {
                cookieValue = cipherData.encoded
            }
        }
        if (cookieValue.isNotEmpty()) {
            // apply() commits the change asynchronously.
            mPref.edit().putString(KEY, cookieValue).apply()
        }
    }
}
