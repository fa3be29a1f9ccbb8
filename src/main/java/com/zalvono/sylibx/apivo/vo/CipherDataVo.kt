/*
 * Holds cipher key, token, public key and server time read from JSON. Every field has a default,
 * so Kotlin gives the class a no-argument constructor and absent keys stay null or 0.
 */
package com.zalvono.sylibx.apivo.vo

import com.google.gson.annotations.SerializedName

data class CipherDataVo(
    @SerializedName(KEY_CIPHER_KEY) val cipherKey: String? = null,
    @SerializedName(KEY_CIPHER_TOKEN) val cipherToken: String? = null,
    @SerializedName(KEY_PUBLIC_KEY) val publicKey: String? = null,
    @SerializedName(KEY_SERVER_TIME) val serverTime: Int = 0,
) {
    companion object {
        private const val KEY_CIPHER_KEY = "cipherkey"
        private const val KEY_CIPHER_TOKEN = "ciphertoken"
        private const val KEY_PUBLIC_KEY = "public_key"
        private const val KEY_SERVER_TIME = "server_time"
    }
}
