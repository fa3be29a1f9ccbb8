package com.zalvono.bee.cam.domain.auth

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.zalvono.sylib.security.KsHelper
import com.zalvono.sylibx.login.codeauth.AuthResumeInterceptor
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.webapi.ConnectionManager
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The app's login state: the account saved by the last successful login. */
object BCLoginManager {
    private const val PREF_NAME = "bc_login"
    private const val KEY_LOGIN_DATA = "login_data"

    private val gson = GsonBuilder().registerTypeAdapter(HttpUrl::class.java, object : TypeAdapter<HttpUrl>() {
        override fun write(out: JsonWriter, value: HttpUrl?) {
            out.value(value?.toString())
        }

        override fun read(reader: JsonReader): HttpUrl? = reader.nextString().toHttpUrlOrNull()
    }.nullSafe()).create()

    private fun prefs(context: Context) = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun isLogin(context: Context): Boolean = prefs(context).contains(KEY_LOGIN_DATA)

    /** The saved login (address, account, https, base URL, ...), or null when nobody is logged in. */
    @JvmStatic
    fun getLoginData(context: Context): LoginData? =
        prefs(context).getString(KEY_LOGIN_DATA, null)?.let { gson.fromJson(KsHelper.decryptOrPlain(context, it), LoginData::class.java) }

    /** Keeps the login encrypted with KsHelper, as the saved accounts are (plain when the phone's key store cannot be used). */
    @JvmStatic
    fun saveLogin(context: Context, loginData: LoginData) {
        prefs(context).edit().putString(KEY_LOGIN_DATA, KsHelper.encryptOrPlain(context, gson.toJson(loginData))).apply()
    }

    /** Nobody is logged in any more (logout, leaving for another account); the work environment goes with the login. */
    @JvmStatic
    fun clearLogin(context: Context) {
        prefs(context).edit().remove(KEY_LOGIN_DATA).apply()
        connection = null
        BCWorkEnvironment.clear(context)
    }

    private var connection: ConnectionManager? = null

    /**
     * The connection to the logged-in station: its cookies and API table are restored from the account's
     * stores; a web login (Noise keys) also resumes an expired session.
     */
    @JvmStatic
    @Synchronized
    fun getConnectionManager(context: Context): ConnectionManager? {
        val loginData = getLoginData(context) ?: return null
        val baseUrl = loginData.baseUrl ?: return null
        connection?.takeIf { it.baseUrl == baseUrl && it.account == loginData.account }?.let { return it }
        return ConnectionManager(context, baseUrl, loginData.account, loginData.userInputAddress).also { conn ->
            loginData.noise?.let {
                conn.addInterceptor(AuthResumeInterceptor(conn, loginData.account, it, SynoLoginUtil.getAuthSessionName(context)))
            }
            connection = conn
        }
    }
}
