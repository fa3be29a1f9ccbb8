/*
 * NAS stand-in (see NasServer.kt): sign-in. Accounts (a password, and with 2-step on an OTP secret),
 * sessions (sid, also sent as the cookies id and _SSID), trusted devices, and the Noise devices of web
 * logins. APIs: SYNO.API.Encryption getinfo (its own RSA key; NasServer decrypts the encrypted form
 * field of any call through decrypt), SYNO.API.Auth login v1-6 (password, OTP, trusted-device token)
 * and v7 (Noise IK: a web-login code with PKCE, or a password), logout, resume (Noise KK), suspend,
 * SYNO.API.Auth.Type get/set, SYNO.API.Auth.RedirectURI check, SYNO.SecureSignIn.AMFA.SuggestConn
 * get/is_public, SYNO.Core.Desktop.Timeout check, and the web login's page (authorizePage), which
 * redirects to the app with a code. Other areas' APIs call NasCall.requireSession().
 */
package com.zalvono.nas

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.zalvono.sylibx.login.codeauth.NoiseHelper
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.math.ec.rfc7748.X25519

/** An account; with otpSecret (text, used as the HMAC-SHA1 key) 2-step sign-in is on: a TOTP code (RFC 6238, 6 digits, 30 s). */
class NasAccount(val name: String, val password: String, val otpSecret: String? = null)

/** A session: its account and, for a Noise login, the device it was made for. */
class NasSession(val account: String, val did: String? = null)

/** The stand-in's sign-in state. A test may change accounts, sessions (clear them to let them expire), webLogin and suggestUrl. */
class NasAuth {
    val accounts = ConcurrentHashMap(listOf(
        NasAccount("admin", "admin123"),
        NasAccount("twostep", "twostep123", "12345678901234567890"),
    ).associateBy { it.name })
    val sessions = ConcurrentHashMap<String, NasSession>()
    /** Trusted-device tokens (device_id) and their accounts. */
    val trustedDevices = ConcurrentHashMap<String, String>()
    /** Noise devices: did to (account, the device's static key). */
    val noiseDevices = ConcurrentHashMap<String, Pair<String, String>>()
    /** The redirect URIs of the apps allowed to use the web login. */
    val redirectUris: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { add("com.zalvono.dscam://weblogin") }
    /** Whether the station offers web login (SYNO.API.Auth.Type); without it apps show their password form. */
    @Volatile var webLogin = true
    /** The address suggested to web-login clients (SuggestConn), or none. */
    @Volatile var suggestUrl: String? = null

    private val codes = ConcurrentHashMap<String, Pair<String, String>>()
    private val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val noiseKey = ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(SecureRandom(), it) }
    /** The RSA key of SYNO.API.Encryption: base64 of its X.509 form. */
    val publicKey: String = Base64.getEncoder().encodeToString(rsa.public.encoded)

    /** The station's static Noise key (rs), also the _SSID cookie. */
    val rs: String = base64(ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(noiseKey, 0, it, 0) })

    /** The current TOTP code of a secret. */
    fun otpCode(secret: String, step: Long = System.currentTimeMillis() / 30_000): String {
        val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val offset = hash.last().toInt() and 0xf
        val value = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        return "%06d".format(value % 1_000_000)
    }

    /** Replaces the encrypted field (see CgiEncryption) by the parameters it carries. */
    fun decrypt(params: Map<String, String>): Map<String, String> {
        val field = params[CIPHER_FIELD] ?: return params
        val json = Gson().fromJson(field, Map::class.java)
        val key = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, rsa.private) }
            .doFinal(Base64.getDecoder().decode(json["rsa"] as String))
        val sealed = Base64.getDecoder().decode(json["aes"] as String)
        val form = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12)) }
            .doFinal(sealed, 12, sealed.size - 12).toString(Charsets.UTF_8)
        return params - CIPHER_FIELD + NasServer.parse(form)
    }

    /** Checks a password login (and its OTP code unless the device is trusted); error 400, 403 or 404. */
    internal fun checkPassword(account: String, password: String, otpCode: String?, deviceId: String?): NasAccount {
        val user = accounts[account]?.takeIf { it.password == password } ?: throw NasError(400)
        val secret = user.otpSecret
        if (secret != null && trustedDevices[deviceId ?: ""] != account) {
            val step = System.currentTimeMillis() / 30_000
            if (otpCode == null) throw NasError(403)
            if (otpCode != otpCode(secret, step) && otpCode != otpCode(secret, step - 1)) throw NasError(404)
        }
        return user
    }

    /** A new session: its sid, set as the cookies id and _SSID (with the station's rs). */
    internal fun newSession(call: NasCall, account: String, did: String? = null): String {
        val sid = UUID.randomUUID().toString()
        sessions[sid] = NasSession(account, did)
        call.exchange.responseHeaders.add("Set-Cookie", "id=$sid; Path=/; Max-Age=86400")
        call.exchange.responseHeaders.add("Set-Cookie", "_SSID=$rs; Path=/; Max-Age=86400")
        return sid
    }

    /** The Noise handshake's station side: reads the device's message, answers with the second one. */
    internal fun handshake(message: String, deviceKey: String?): Pair<NoiseHelper, String> {
        val responder = NoiseHelper().respond(base64(noiseKey), deviceKey)
        try {
            responder.read(message)
        } catch (e: Exception) {
            throw NasError(400)
        }
        return responder to responder.write()
    }

    /** The web login's page: GET shows the sign-in form, POST signs in and redirects with code and rs. */
    fun authorizePage(exchange: HttpExchange) {
        val params = NasServer.parse(exchange.requestURI.rawQuery) + NasServer.parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val redirect = params["redirect_uri"]?.takeIf { it in redirectUris }
        var error = if (redirect == null) "Unknown app" else ""
        if (redirect != null && exchange.requestMethod == "POST") {
            try {
                val account = checkPassword(params["account"].orEmpty(), params["passwd"].orEmpty(), params["otp_code"]?.ifEmpty { null }, null).name
                val code = listOf(mapOf("alg" to "none"), mapOf("sub" to account, "aud" to params["client_id"], "iss" to "nas"))
                    .joinToString(".") { base64(Gson().toJson(it).toByteArray()) } + "." + UUID.randomUUID()
                codes[code] = account to params["code_challenge"].orEmpty()
                val location = "$redirect?code=$code&rs=$rs" + (params["state"]?.let { "&state=$it" } ?: "")
                exchange.responseHeaders.add("Set-Cookie", "_SSID=$rs; Path=/; Max-Age=86400")
                exchange.responseHeaders.add("Location", location)
                exchange.sendResponseHeaders(302, -1)
                exchange.close()
                return
            } catch (e: NasError) {
                error = if (e.code == 403) "Enter the 2-step code" else "Wrong account, password or code"
            }
        }
        val hidden = params.filterKeys { it !in setOf("account", "passwd", "otp_code") }.entries.joinToString("") { (k, v) ->
            "<input type=\"hidden\" name=\"${html(k)}\" value=\"${html(v)}\">"
        }
        val page = "<html><body><h1>Sign in</h1><p>${html(error)}</p><form method=\"post\">$hidden" +
            "<input name=\"account\" value=\"${html(params["account"].orEmpty())}\"><input name=\"passwd\" type=\"password\">" +
            "<input name=\"otp_code\"><button>Sign in</button></form></body></html>"
        val body = page.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(if (redirect == null) 400 else 200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** Takes a web-login code once: its account, if the PKCE verifier matches the page's challenge. */
    internal fun takeCode(code: String, verifier: String): String {
        val (account, challenge) = codes.remove(code) ?: throw NasError(400)
        val digest = base64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        if (digest != challenge) throw NasError(400)
        return account
    }

    private fun html(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    companion object {
        const val CIPHER_FIELD = "__cipher"
        const val CIPHER_TOKEN = "__cipher_time"

        fun base64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}

/** A parameter if sent (double quotes stripped as by param). */
fun NasCall.optional(name: String): String? = if (params.containsKey(name)) param(name) else null

/** The session of the call (its _sid parameter or id cookie) or error 119; other areas' APIs call this. */
fun NasCall.sessionOf(): Pair<String, NasSession> {
    val cookies = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.associate { it.trim().substringBefore('=') to it.trim().substringAfter('=') }
    val sid = optional("_sid") ?: cookies["id"] ?: throw NasError(119)
    return sid to (server.auth.sessions[sid] ?: throw NasError(119))
}

/** The account of the call's logged-in session, or error 119. */
fun NasCall.requireSession(): String = sessionOf().second.account

val authApis = listOf(
    NasApi("SYNO.API.Encryption", "encryption.cgi", 1, 1, mapOf("getinfo" to { call ->
        mapOf("cipherkey" to NasAuth.CIPHER_FIELD, "ciphertoken" to NasAuth.CIPHER_TOKEN,
            "public_key" to call.server.auth.publicKey, "server_time" to System.currentTimeMillis() / 1000)
    })),
    NasApi("SYNO.API.Auth", "auth.cgi", 1, 7, mapOf(
        "login" to { call ->
            val state = call.server.auth
            if (call.version < 7) {
                val user = state.checkPassword(call.param("account"), call.param("passwd"), call.optional("otp_code"), call.optional("device_id"))
                val did = if (call.version >= 6 && call.optional("enable_device_token") == "yes") {
                    UUID.randomUUID().toString().also { state.trustedDevices[it] = user.name }
                } else null
                mapOf("sid" to state.newSession(call, user.name), "did" to did, "is_portal_port" to false)
            } else {
                val code = call.optional("code")
                val account = if (code != null) state.takeCode(code, call.param("code_verifier"))
                else state.checkPassword(call.param("account"), call.param("passwd"), null, null).name
                val (responder, reply) = state.handshake(call.param("ik_message"), null)
                val did = call.optional("device_id")?.takeIf { state.noiseDevices[it]?.first == account } ?: UUID.randomUUID().toString()
                state.noiseDevices[did] = account to responder.remoteStaticKeyString!!
                mapOf("sid" to state.newSession(call, account, did), "device_id" to did, "is_portal_port" to false, "ik_message" to reply)
            }
        },
        "resume" to { call ->
            val state = call.server.auth
            val did = call.param("device_id")
            val (account, deviceKey) = state.noiseDevices[did]?.takeIf { it.first == call.param("account") } ?: throw NasError(400)
            val (_, reply) = state.handshake(call.param("kk_message"), deviceKey)
            mapOf("sid" to state.newSession(call, account, did), "kk_message" to reply)
        },
        // a logout also forgets the Noise device of the session; a suspend keeps it for a resume
        "logout" to { call ->
            val (sid, session) = call.sessionOf()
            call.server.auth.sessions.remove(sid)
            session.did?.let { call.server.auth.noiseDevices.remove(it) }
            null
        },
        "suspend" to { call -> call.server.auth.sessions.remove(call.sessionOf().first); null },
    )),
    NasApi("SYNO.API.Auth.Type", "entry.cgi", 1, 1, mapOf(
        "get" to { call ->
            call.exchange.responseHeaders.add("Set-Cookie", "_SSID=${call.server.auth.rs}; Path=/; Max-Age=86400")
            listOf(mapOf("type" to "password")) + (if (call.server.auth.webLogin) listOf(mapOf("type" to "web")) else emptyList())
        },
        "set" to { call ->
            val cookie = call.exchange.requestHeaders["Cookie"].orEmpty().joinToString(";")
            if (!cookie.contains("_SSID=${call.server.auth.rs}")) throw NasError(120)
            null
        },
    )),
    NasApi("SYNO.API.Auth.RedirectURI", "entry.cgi", 1, 1, mapOf("check" to { call ->
        mapOf("available" to (call.param("redirect_uri") in call.server.auth.redirectUris))
    })),
    NasApi("SYNO.SecureSignIn.AMFA.SuggestConn", "entry.cgi", 1, 1, mapOf(
        "get" to { call ->
            call.requireSession()
            mapOf("need_change" to (call.server.auth.suggestUrl != null), "url" to call.server.auth.suggestUrl)
        },
        "is_public" to { call -> mapOf("valid" to (call.param("redirect_uri") in call.server.auth.redirectUris)) },
    )),
    NasApi("SYNO.Core.Desktop.Timeout", "entry.cgi", 1, 1, mapOf("check" to { call -> call.requireSession(); null })),
)
