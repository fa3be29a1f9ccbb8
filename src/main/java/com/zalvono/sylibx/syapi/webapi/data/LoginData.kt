/*
 * Carries login inputs and results through Parcelable, with custom parcelers writing booleans as 1
 * or 0 ints and base URLs as strings.
 */
package com.zalvono.sylibx.syapi.webapi.data

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Data related to login, including address, account, password, otp code, etc.
 */
@Parcelize
data class LoginData(
    var userInputAddress: String,
    var account: String,
    @TypeParceler<Boolean, BoolIntParceler>()
    var isHttps: Boolean,
    @TypeParceler<Boolean, BoolIntParceler>()
    var isTrustDevice: Boolean = false,
    var password: String? = null,
    @TypeParceler<HttpUrl?, HttpUrlParceler>()
    var baseUrl: HttpUrl? = null,
    var otpCode: String? = null,
    var noise: NoiseData? = null,
    var deviceToken: String? = null,
) : Parcelable {

    /**
     * The empty address makes isRecoverable false until userInputAddress is filled in.
     */
    constructor(account: String, password: String) : this(
        "",
        account,
        false,
        password = password,
    )

    fun isRecoverable(): Boolean {
        // A blank or missing password is acceptable when noise keys are present.
        return userInputAddress.isNotBlank() && account.isNotBlank() &&
                (!password.isNullOrBlank() || noise != null)
    }

    /* Used in parcelize */
    object HttpUrlParceler : Parceler<HttpUrl?> {
        /**
         * Null or unparsable strings read back as null.
         */
        override fun create(parcel: Parcel) = parcel.readString()?.toHttpUrlOrNull()

        /**
         * A null URL is written as the text null, which does not parse, so it reads back as null.
         */
        override fun HttpUrl?.write(parcel: Parcel, flags: Int) = parcel.writeString(this.toString())
    }

    object BoolIntParceler : Parceler<Boolean> {
        /**
         * Any stored value other than 1 reads as false.
         */
        override fun create(parcel: Parcel): Boolean = parcel.readInt() == 1

        override fun Boolean.write(parcel: Parcel, flags: Int) {
            parcel.writeInt(if (this) 1 else 0)
        }
    }
}
