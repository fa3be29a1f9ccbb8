package com.zalvono.sylibx.syapi.webapi.data

import com.zalvono.sylibx.apivo.vo.CipherDataVo

/**
 * What SYNO.API.Encryption getinfo hands out to encrypt params with (see CgiEncryption), and how far
 * the server's clock is ahead of this one's, in seconds.
 */
class EncryptionCipherData(cipherDataVo: CipherDataVo) {
    val cipherKey: String? = cipherDataVo.cipherKey
    val cipherToken: String? = cipherDataVo.cipherToken
    val publicKey: String? = cipherDataVo.publicKey
    val timeBias: Int = cipherDataVo.serverTime - (System.currentTimeMillis() / 1000).toInt()
}
