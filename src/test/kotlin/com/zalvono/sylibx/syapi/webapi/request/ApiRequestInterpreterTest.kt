/*
 * Exercises how ApiRequestInterpreter writes a request's query. The fields helper registers one
 * Api entry under the request's name in a fresh ApiManager and optionally sets an encryption
 * cipher. It then computes the query and parses it back into a map, so every assertion compares
 * plain field maps. The tests cover the version chosen against the server's offer, how parameter
 * values are written, and which fields go into the cipher that a NasAuth key pair can decrypt.
 */
package com.zalvono.sylibx.syapi.webapi.request

import android.os.Build
import com.zalvono.nas.NasAuth
import com.zalvono.nas.NasServer
import com.zalvono.sylibx.apivo.vo.CipherDataVo
import com.zalvono.sylibx.syapi.sns.SnsDeviceInfo
import com.zalvono.sylibx.syapi.sns.SnsPairInstance
import com.zalvono.sylibx.syapi.webapi.data.EncryptionCipherData
import com.zalvono.sylibx.syapi.webapi.data.LoginData
import com.zalvono.sylibx.syapi.webapi.data.PersonalNotificationSettings
import com.zalvono.sylibx.syapi.webapi.net.Api
import com.zalvono.sylibx.syapi.webapi.net.ApiManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How a request is written: the version it picks from the server's API, its fields, and which go encrypted. */
@RunWith(RobolectricTestRunner::class)
class ApiRequestInterpreterTest {
    private fun fields(request: ApiRequest, api: Api = Api(7, 1, "entry.cgi"), cipher: EncryptionCipherData? = null): Map<String, String> {
        // A fresh manager for each call means the only API known to the interpreter is the one
        // passed in.
        val interpreter = ApiRequestInterpreter(ApiManager().apply { setKnownAPIsAndMeta(hashMapOf(request.apiName to api), null) })
        interpreter.setForEncryption(cipher)
        return NasServer.parse(interpreter.computeQuery(request))
    }

    private fun login(otpCode: String? = null) =
        ApiAuth().apply { setAsLogin("BeeCam", "Bee cam", LoginData("nas", "admin", false, true, "admin123", otpCode = otpCode, deviceToken = "did1")) }

    @Test
    fun theVersionIsTheHighestOfTheRequestsThatTheServerSupports() {
        // Worked example: against server values of 7, 5, 4 and 3, login gets versions 6, 5, 4 and
        // 1, so 3 falls through to 1.
        assertEquals(listOf("6", "5", "4", "1"), listOf(7, 5, 4, 3).map { fields(login(), Api(it, 1, "auth.cgi"))["version"] })
        // Logout asks for version 1 even when the server offers 5.
        assertEquals("1", fields(ApiAuth().apply { setAsLogout("BeeCam") }, Api(5, 1, "auth.cgi"))["version"])
        val instance = SnsPairInstance("com.zalvono.dscam", "token1")
        val pair = { ApiPersonalNotificationMobile().apply { setAsPair(instance, SnsDeviceInfo("phone", "1.0", "15"), false, "com.zalvono.dscam") } }
        // Pairing gives 3, 2 and 1 against 5, 2 and 1, and stat gives 2 against 4.
        assertEquals(listOf("3", "2", "1"), listOf(5, 2, 1).map { fields(pair(), Api(it, 1, "entry.cgi"))["version"] })
        assertEquals("2", fields(ApiPersonalNotificationMobile().apply { setAsStat(instance) }, Api(4, 1, "entry.cgi"))["version"])
    }

    @Test
    fun paramsGoAsJsonTextOrPlainAndAllButTheKeptPlainOnesGoEncrypted() {
        val settings = ApiPersonalNotificationSetting().apply { setAsSetMobileEnable("com.zalvono.dscam", PersonalNotificationSettings(), true) }
        // The package goes as JSON text with its quotes, while the booleans go as plain true and
        // false.
        assertEquals(mapOf("api" to "SYNO.Personal.Notification.Settings", "method" to "set", "version" to "1", "package" to "\"com.zalvono.dscam\"",
            "mobile_enable" to "true", "desktop_enable" to "false", "email_enable" to "false"), fields(settings))
        val plain = fields(login("123456"))
        // device_name joins Build.MODEL and the given name with " - ", and a device token adds
        // enable_device_token=yes beside device_id.
        assertEquals(mapOf("api" to "SYNO.API.Auth", "method" to "login", "version" to "6", "session" to "BeeCam", "account" to "admin", "passwd" to "admin123",
            "device_name" to "${Build.MODEL} - Bee cam", "otp_code" to "123456", "enable_device_token" to "yes", "device_id" to "did1"), plain)

        val station = NasAuth()
        // The cipher carries the station's public key and the current time in seconds.
        val cipher = EncryptionCipherData(CipherDataVo(NasAuth.CIPHER_FIELD, NasAuth.CIPHER_TOKEN, station.publicKey, (System.currentTimeMillis() / 1000).toInt()))
        val encrypted = fields(login("123456"), cipher = cipher)
        // Only api, method, version and session stay plain; every other field is packed into the
        // single cipher field.
        assertEquals(setOf("api", "method", "version", "session", NasAuth.CIPHER_FIELD), encrypted.keys)
        // Decrypting gives the plain map plus the cipher token entry, which is removed before the
        // two are compared.
        assertEquals(plain, station.decrypt(encrypted) - NasAuth.CIPHER_TOKEN)
    }
}
