package com.zalvono.sylibx.login.codeauth

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * The Noise handshake (noiseprotocol.org, revision 34) of the web login and of the session resume:
 * Noise_IK_25519_ChaChaPoly_SHA256 for a login (the station's static key rs is known, this device's
 * static key travels in the first message) and Noise_KK_25519_ChaChaPoly_SHA256 for a resume (both
 * static keys known). Empty prologue and payloads; keys and messages are URL-safe base64 without
 * padding.
 */
class NoiseHelper {
    private val random = SecureRandom()
    private val s = ByteArray(X25519.SCALAR_SIZE)
    private val sPub = ByteArray(X25519.POINT_SIZE)
    private val e = ByteArray(X25519.SCALAR_SIZE)
    private val ePub = ByteArray(X25519.POINT_SIZE)
    private var rs: ByteArray? = null
    private var re: ByteArray? = null
    private var h = ByteArray(HASH_LEN)
    private var ck = ByteArray(HASH_LEN)
    private var k: ByteArray? = null
    private var n = 0L
    private var initiator = true
    private var messages: List<String> = emptyList()
    private var step = 0

    val publicKeyString: String get() = encode(sPub)
    val privateKeyString: String get() = encode(s)

    /** The hash of the whole handshake; throws until the handshake is complete. */
    val handshakeHash: String
        get() {
            check(messages.isNotEmpty() && step == messages.size) { "Handshake is not complete" }
            return encode(h)
        }

    /** The other side's static key (a responder learns the device's from an IK first message). */
    val remoteStaticKeyString: String? get() = rs?.let(::encode)

    /** A login (IK) with a new static key pair, toward the station's static key rs. */
    fun init(rs: String?): NoiseHelper {
        X25519.generatePrivateKey(random, s)
        return start(IK, true, decode(rs ?: throw IllegalArgumentException("rs is required")))
    }

    /** A resume (KK) with the stored keys. */
    fun init(noise: NoiseData): NoiseHelper = init(noise, false)

    /** reuse: a login (IK) that keeps the stored static key pair; otherwise a resume (KK). */
    fun init(noise: NoiseData, reuse: Boolean): NoiseHelper {
        decode(noise.sk).copyInto(s)
        return start(if (reuse) IK else KK, true, decode(noise.rs))
    }

    /** The station's side: its static private key and, for a resume (KK), the device's static key. */
    fun respond(privateKey: String, remoteStatic: String?): NoiseHelper {
        decode(privateKey).copyInto(s)
        return start(if (remoteStatic == null) IK else KK, false, remoteStatic?.let(::decode))
    }

    private fun start(pattern: List<String>, initiator: Boolean, remote: ByteArray?): NoiseHelper {
        X25519.generatePublicKey(s, 0, sPub, 0)
        this.initiator = initiator
        messages = pattern
        rs = remote
        h = "Noise_${if (pattern === IK) "IK" else "KK"}_25519_ChaChaPoly_SHA256".toByteArray().copyOf(HASH_LEN)
        ck = h.copyOf()
        mixHash(ByteArray(0))
        if (pattern === KK) mixHash(if (initiator) sPub else remote!!)
        mixHash(if (initiator) remote!! else sPub)
        return this
    }

    /** The next handshake message of this side. */
    fun write(): String {
        check(step < messages.size && (step % 2 == 0) == initiator) { "Not this side's message" }
        val out = ByteArrayOutputStream()
        for (token in messages[step++].split(',')) when (token) {
            "e" -> {
                X25519.generatePrivateKey(random, e)
                X25519.generatePublicKey(e, 0, ePub, 0)
                out.write(ePub)
                mixHash(ePub)
            }
            "s" -> out.write(encryptAndHash(sPub))
            else -> mixKey(dh(token))
        }
        out.write(encryptAndHash(ByteArray(0)))
        return encode(out.toByteArray())
    }

    /** Reads the other side's handshake message; throws if it does not authenticate. */
    fun read(message: String) {
        check(step < messages.size && (step % 2 == 0) != initiator) { "Not the other side's message" }
        val m = decode(message)
        var i = 0
        for (token in messages[step++].split(',')) when (token) {
            "e" -> re = m.copyOfRange(i, i + X25519.POINT_SIZE).also { mixHash(it); i += it.size }
            "s" -> {
                val length = X25519.POINT_SIZE + if (k == null) 0 else TAG_LEN
                rs = decryptAndHash(m.copyOfRange(i, i + length))
                i += length
            }
            else -> mixKey(dh(token))
        }
        decryptAndHash(m.copyOfRange(i, m.size))
    }

    /** "es", "ss", "ee", "se": the first letter is the initiator's key, the second the responder's. */
    private fun dh(token: String): ByteArray {
        val mine = if (initiator) token[0] else token[1]
        val theirs = if (initiator) token[1] else token[0]
        val out = ByteArray(X25519.POINT_SIZE)
        val agreed = X25519.calculateAgreement(if (mine == 'e') e else s, 0, (if (theirs == 'e') re else rs)!!, 0, out, 0)
        check(agreed) { "Invalid key" }
        return out
    }

    private fun mixHash(data: ByteArray) {
        h = SHA256Digest().run {
            update(h, 0, h.size)
            update(data, 0, data.size)
            ByteArray(HASH_LEN).also { doFinal(it, 0) }
        }
    }

    private fun mixKey(ikm: ByteArray) {
        val temp = hmac(ck, ikm)
        ck = hmac(temp, byteArrayOf(1))
        k = hmac(temp, ck + byteArrayOf(2))
        n = 0
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray = HMac(SHA256Digest()).run {
        init(KeyParameter(key))
        update(data, 0, data.size)
        ByteArray(HASH_LEN).also { doFinal(it, 0) }
    }

    private fun encryptAndHash(plain: ByteArray): ByteArray = (k?.let { aead(true, plain) } ?: plain).also(::mixHash)

    private fun decryptAndHash(cipher: ByteArray): ByteArray = (k?.let { aead(false, cipher) } ?: cipher).also { mixHash(cipher) }

    private fun aead(encrypt: Boolean, input: ByteArray): ByteArray {
        val nonce = ByteArray(12)
        for (b in 0 until 8) nonce[4 + b] = (n shr (8 * b)).toByte()
        n++
        val cipher = ChaCha20Poly1305()
        cipher.init(encrypt, AEADParameters(KeyParameter(k), TAG_LEN * 8, nonce, h))
        val out = ByteArray(cipher.getOutputSize(input.size))
        val length = cipher.processBytes(input, 0, input.size, out, 0)
        cipher.doFinal(out, length)
        return out
    }

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun decode(text: String) = Base64.getUrlDecoder().decode(text)

    private companion object {
        const val HASH_LEN = 32
        const val TAG_LEN = 16
        val IK = listOf("e,es,s,ss", "e,ee,se")
        val KK = listOf("e,es,ss", "e,ee,se")
    }
}
