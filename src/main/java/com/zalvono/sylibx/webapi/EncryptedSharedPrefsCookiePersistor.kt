/*
 * Stores each persistent cookie as one preference entry keyed by domain, path and name, so a
 * cookie with the same key replaces the earlier one. Values are serialized with SerializableCookie
 * and encrypted when KsHelper returns a result. Loading decrypts each entry or takes it as plain,
 * decodes it, and drops entries that fail. KsHelper must be initialised before construction, or
 * the init block throws.
 */
package com.zalvono.sylibx.webapi

import android.content.Context
import android.content.SharedPreferences
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import com.franmontiel.persistentcookiejar.persistence.SerializableCookie
import com.zalvono.sylib.security.KsHelper
import okhttp3.Cookie

/**
 * Cookie persistor that keeps cookies in SharedPreferences, encrypted with KsHelper.
 */
class EncryptedSharedPrefsCookiePersistor @JvmOverloads constructor(
        context: Context, private val mPreferenceName: String = DEFAULT_NAME) : CookiePersistor {
    private val mContext: Context
    /**
     * Opened lazily on first use, under the name given to the constructor.
     */
    private val mSharedPreferences: SharedPreferences by lazy { mContext.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE) }
    private val mKsHelper: KsHelper

    override fun saveAll(cookies: Collection<Cookie>) {
        val editor = mSharedPreferences.edit()
        for (cookie in cookies) {
            // Do not persist non-persistent cookies
            if (!cookie.persistent) {
                continue
            }
            var cip: String = SerializableCookie().encode(cookie)
            // If encryption returns null, the serialized cookie is stored unencrypted, which
            // loadAll still accepts.
            cip = mKsHelper.encrypt(cip)?.encoded ?: cip
            editor.putString(createCookieKey(cookie), cip)
        }
        // apply writes to disk asynchronously, while the new values are visible in memory at once.
        editor.apply()
    }

    override fun loadAll(): List<Cookie> {
        val cookies: ArrayList<Cookie> = ArrayList()
        for ((_, value) in mSharedPreferences.all) {
            // A cookie that could not be encrypted was kept plain by saveAll; one that no longer decrypts is skipped.
            var cookieString: String = KsHelper.decryptOrPlain(mContext, value as String).ifEmpty { continue }
            if (cookieString.length % 2 != 0) {
                // Pad an odd-length string with a leading zero
                cookieString = cookieString.padStart(cookieString.length + 1, '0')
            }

            var decoded: Cookie?
            try {
                // A decode failure is printed and only that entry is skipped, not the whole load.
                decoded = SerializableCookie().decode(cookieString)
            } catch (e: Exception) {
                e.printStackTrace()
                decoded = null
            }
            if (decoded != null) {
                cookies.add(decoded)
            }
        }
        return cookies
    }

    override fun removeAll(cookies: Collection<Cookie>) {
        val editor = mSharedPreferences.edit()
        for (cookie in cookies) {
            editor.remove(createCookieKey(cookie))
        }
        editor.apply()
    }

    override fun clear() {
        // Removes every key in this preference file.
        mSharedPreferences.edit().clear().apply()
    }

    companion object {
        const val DEFAULT_NAME = "DefaultEncryptedCookiePersistence"

        fun createCookieKey(cookie: Cookie): String {
            // For example, domain example.com, path / and name sid give example.com|/|sid.
            return cookie.domain + "|" + cookie.path + "|" + cookie.name
        }
    }

    init {
        mContext = context.applicationContext
        mKsHelper = KsHelper.get(mContext) ?:
                throw RuntimeException("Please init KsHelper before EncryptedSharedPrefsCookiePersistor")
    }
}
