/*
 * Maps numeric Web API error codes to named constants, each optionally tied to a string resource
 * for a user-facing message. Codes without a resource fall back to the generic system error text
 * followed by the code in brackets. toErrorCode looks a constant up by number and returns
 * WEBAPI_ERR_UNKNOWN for any code that is not listed. WebApiException relies on it to build its
 * code and message. Helpers group the OTP errors and the authentication range.
 */
package com.zalvono.sylibx.webapi.throwable

import android.content.Context
import androidx.annotation.StringRes
import com.zalvono.sylibx.webapi.R

/**
 * resId defaults to NO_STRING (0), meaning the constant has no dedicated message.
 */
enum class WebApiErrorCode(val code: Int, @StringRes val resId: Int = NO_STRING) {

    // region Common error
    WEBAPI_ERR_UNKNOWN(100, R.string.error_system),
    WEBAPI_ERR_BAD_REQUEST(101, R.string.error_connect_fail),
    WEBAPI_ERR_NO_SUCH_API(102, R.string.error__login__no_privilege),
    WEBAPI_ERR_NO_SUCH_METHOD(103),
    WEBAPI_ERR_NOT_SUPPORTED_VERSION(104),
    WEBAPI_ERR_NO_PERMISSION(105, R.string.error__login__no_privilege),
    WEBAPI_ERR_SESSION_TIMEOUT(106, R.string.error_network_not_available),
    WEBAPI_ERR_SESSION_INTERRUPT(107),
    WEBAPI_ERR_HANDLE_UPLOAD(108),
    WEBAPI_ERR_PROCESS_RELAY(109),
    WEBAPI_ERR_PROCESS_ENTRY(110),
    WEBAPI_ERR_PROCESS_LIB(111),
    WEBAPI_ERR_COMPOUND_STOP(112),
    WEBAPI_ERR_COMPOUND_REJECT(113),
    WEBAPI_ERR_NO_REQUIRED_PARAM(114, R.string.error_invalid),
    WEBAPI_ERR_NOT_ALLOW_UPLOAD(115, R.string.error_invalid),
    WEBAPI_ERR_NOT_ALLOW_DEMO(116),
    WEBAPI_ERR_INTERNAL_ERROR(117),
    WEBAPI_ERR_PROCESS_NAME_ERROR(118),
    WEBAPI_ERR_SID_NOT_FOUND(119, R.string.error__login__no_privilege),
    WEBAPI_ERR_REQUEST_PARAMETER_INVALID(120),
    WEBAPI_ERR_NO_MATCH_LIB_ENTRY(121),
    WEBAPI_ERR_SHARING_SID_NOT_FOUND(122),
    WEBAPI_ERR_SHARING_ERROR_TOKEN(123),
    WEBAPI_ERR_NO_FILE_STATION_PERMISSION(124, R.string.error__login__no_privilege),

    //Relay function
    RELAY_ERR_DISABLED(125, R.string.error_tunnel_disabled),
    RELAY_ERR_QC_ID_NOT_FOUND(127, R.string.error_connect_fail_relay_qc_id_fail),
    RELAY_ERR_QC_DS_OFFLINE(128, R.string.error_connect_fail_relay_ds_offline),

    WEBAPI_ERR_IP_NOT_MATCHED(150),
    WEBAPI_ERR_NO_APP_PRIVILEGE(160, R.string.error__login__no_privilege),

    //Authentication module
    WEBAPI_AUTH_ERR_INVALID(400, R.string.error__login__wrong_account_password__action),
    WEBAPI_AUTH_ERR_DISABLED(401, R.string.error_account_disabled),
    WEBAPI_AUTH_ERR_PRIVILEGE(402, R.string.error_privilege_not_enough),
    WEBAPI_AUTH_ERR_OTP_REQUIRE(403, R.string.error__login__otp_required),
    WEBAPI_AUTH_ERR_OTP_INVALID(404, R.string.error__login__otp_incorrect),
    WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID(405, R.string.error_login_port_invalid),
    WEBAPI_AUTH_ERR_OTP_ENFORCED0(406, R.string.error__login__otp_enforced__action),
    WEBAPI_AUTH_ERR_MAX_TRIES(407, R.string.error_max_tries),
    WEBAPI_LDAP_ERR_PWD_EXPIRED_CANT_CHANGE(408, R.string.error_pwd_expired),
    WEBAPI_LDAP_ERR_PWD_EXPIRED(409, R.string.error_pwd_expired),
    WEBAPI_LDAP_ERR_PWD_MUST_CHANGE(410, R.string.error_pwd_must_change),
    WEBAPI_LDAP_ERR_ACCOUNT_LOCKED(411, R.string.error_account_locked),

    //System
    WEBAPI_ERR_SYSTEM_FILE_CORRUPTED(413),
    WEBAPI_ERR_AMFA_REQUIRED(414),
    WEBAPI_ERR_BEE_OS_NOT_SUPPORT(415, R.string.error__login__bee_not_support),
    WEBAPI_ERR_VOLUME_IS_FULL(417),
    WEBAPI_AUTH_ERR_AUTHCONF_NOT_FOUND(418, R.string.error_api_not_found),
    // endregion

    WEBAPI_EMPTY_VO(11000),
    WEBAPI_EMPTY_DATA(11001);

    /**
     * Passes no origin code, so WEBAPI_ERR_UNKNOWN yields the bare system error text with no code.
     */
    @Deprecated("This function will remove later", ReplaceWith("WebApiException.getMessage(context)"))
    fun toString(context: Context) = toString(context, null)

    /**
     * The branch order matters. An unknown constant that has an origin code shows that raw code,
     * so 9999 gives the system error text plus " [9999]". A constant without a resource shows its
     * own code, so WEBAPI_ERR_NO_SUCH_METHOD gives " [103]". Any other constant returns its
     * resource string alone.
     */
    internal fun toString(context: Context, originCode: Int?) = when {
        this == WEBAPI_ERR_UNKNOWN && originCode != null -> context.getString(R.string.error_system) + " [$originCode]"
        resId == NO_STRING -> context.getString(R.string.error_system) + " [$code]"
        else -> context.getString(resId)
    }

    /**
     * Appends the code to the enum name, giving "WEBAPI_ERR_NO_SUCH_METHOD[103]", but leaves
     * "WEBAPI_ERR_UNKNOWN" bare because WebApiException appends the raw code for that case.
     */
    override fun toString() = super.toString() + if (this == WEBAPI_ERR_UNKNOWN) "" else "[$code]"

    fun isOtpError() = this in setOf(WEBAPI_AUTH_ERR_OTP_REQUIRE, WEBAPI_AUTH_ERR_OTP_INVALID, WEBAPI_AUTH_ERR_OTP_ENFORCED0)

    /**
     * The range uses declaration order, not code numbers. It covers the constants declared from
     * WEBAPI_AUTH_ERR_INVALID to WEBAPI_LDAP_ERR_ACCOUNT_LOCKED, codes 400 to 411, so reordering
     * the entries changes the result.
     */
    fun isAuthError() = this in WEBAPI_AUTH_ERR_INVALID..WEBAPI_LDAP_ERR_ACCOUNT_LOCKED

    companion object {
        private const val NO_STRING = 0

        @Deprecated("Please use WebApiException(code).webApiErrorCode to get WebApiErrorCode instead, this function will remove later")
        fun toErrorCode(code: Int): WebApiErrorCode {
            // The first constant with a matching code wins, and unlisted codes such as 126 become
            // WEBAPI_ERR_UNKNOWN.
            return WebApiErrorCode.values().firstOrNull { it.code == code } ?: WEBAPI_ERR_UNKNOWN
        }
    }
}
