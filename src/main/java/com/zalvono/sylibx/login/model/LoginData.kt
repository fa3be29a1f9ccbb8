/*
 * Holds login input with the server URL, OTP code and noise data for parceling; custom parcelers
 * store the URL as text and booleans as 1 or 0.
 */
package com.zalvono.sylibx.login.model

import android.os.Parcel
import android.os.Parcelable
import com.zalvono.sylibx.login.codeauth.NoiseData
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.WriteWith
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@Parcelize
data class LoginData(
        override var userInputAddress: String,
        override var account: String,
        override var isHttps: @WriteWith<BoolIntParceler>() Boolean,
        var isTrustDevice: @WriteWith<BoolIntParceler>() Boolean = false,
        var password: String? = null,
        var baseUrl: @WriteWith<HttpUrlParceler>() HttpUrl? = null,
        var otpCode: String? = null,
        var noise: NoiseData? = null
) : Parcelable, ConnectionInfoProvider {
    /**
     * True only with non-blank address and account plus either a non-blank password or noise data;
     * a blank password with null noise gives false.
     */
    fun isRecoverable(): Boolean {
        return !userInputAddress.isNullOrBlank() &&
                !account.isNullOrBlank() &&
                (!password.isNullOrBlank() || noise != null)
    }

    object HttpUrlParceler : Parceler<HttpUrl?> {
        override fun create(parcel: Parcel): HttpUrl? {
            return parcel.readString()?.let { it.toHttpUrlOrNull() }
        }

        override fun HttpUrl?.write(parcel: Parcel, flags: Int) {
            // A null URL is written as the text "null", which fails to parse on read and so comes
            // back null.
            parcel.writeString(this.toString())
        }
    }

    object BoolIntParceler : Parceler<Boolean> {
        override fun create(parcel: Parcel): Boolean {
            // Any int but 1 reads as false.
            return parcel.readInt() == 1
        }

        override fun Boolean.write(parcel: Parcel, flags: Int) {
            parcel.writeInt(if (this) 1 else 0)
        }
    }
}
