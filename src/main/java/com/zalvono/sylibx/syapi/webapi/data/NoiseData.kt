package com.zalvono.sylibx.syapi.webapi.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Internal data used to login with noise protocol.
 *
 * @property pk Static public key.
 * @property sk Static private key.
 * @property rs Server random seed.
 * @property did Device ID.
 * @property twoFaAuthCode The server's random string of the web login that re-used these keys.
 */
@Parcelize
data class NoiseData(
    val pk: String,
    val sk: String,
    val rs: String,
    val did: String? = null,
    val twoFaAuthCode: String? = null,
) : Parcelable
