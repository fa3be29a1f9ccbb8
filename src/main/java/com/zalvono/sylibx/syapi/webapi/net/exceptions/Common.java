/*
 * Gathers the codes a request can end with into three enums, each constant holding a numeric code
 * and an Android string resource for its message. The server codes and their message resources are
 * read from WebApiErrorCode when each enum first loads. The internal network codes are built from
 * a fixed base here, except the certificate code, which reuses the one ApiAuth defines.
 * WebApiError and NotLoginException test an error by comparing its code with the code field of
 * these constants.
 */
package com.zalvono.sylibx.syapi.webapi.net.exceptions;

import com.zalvono.string.R;
import com.zalvono.sylibx.syapi.webapi.request.ApiAuth;
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode;

/**
 * The error codes a request can end with, each with its message. The server's codes and messages
 * are those of {@link WebApiErrorCode}; the internal ones are the client's own.
 */
public final class Common {
    /**
     * Internal codes are this base plus an offset of 1 to 6, so NO_NETWORK is 29020301 and
     * RELAY_OTHERS is 29020306. Keeping the offsets distinct keeps each isCode check in
     * NotLoginException matching a single constant.
     */
    private static final int INTERNAL_NETWORK_ERROR_BASE = 29020300;

    /**
     * The private constructor leaves the class as a holder of its enums, never instantiated.
     */
    private Common() {
    }

    /**
     * Failures found on the client before or instead of a server answer.
     */
    public enum INTERNAL_NETWORK_ERROR {
        NO_NETWORK(INTERNAL_NETWORK_ERROR_BASE + 1, R.string.error_network_not_available),
        CONNECT_NOT_SET(INTERNAL_NETWORK_ERROR_BASE + 2, R.string.error_connect_fail),
        RELAY_TUNNEL_DISABLE(INTERNAL_NETWORK_ERROR_BASE + 3, R.string.error_tunnel_disabled),
        QUICK_CONNECT_ID_NOT_FOUND(INTERNAL_NETWORK_ERROR_BASE + 4, R.string.error_connect_fail_relay_qc_id_fail),
        QUICK_CONNECT_NO_SERVER_INFO(INTERNAL_NETWORK_ERROR_BASE + 5, R.string.error_quick_connect_not_enabled),
        /**
         * RELAY_OTHERS shows the same message as CONNECT_NOT_SET but has its own code, so
         * NotLoginException.isRelayOthers can tell them apart while WebApiError.isNetworkError
         * counts only CONNECT_NOT_SET.
         */
        RELAY_OTHERS(INTERNAL_NETWORK_ERROR_BASE + 6, R.string.error_connect_fail),
        /**
         * This code comes from ApiAuth rather than the base, so it is the number the auth request
         * uses, and isCertificateDiffer matches it.
         */
        CERTIFICATE_DIFFER(ApiAuth.INTERNAL_AUTH_ERR__CERTIFICATE_DIFFER, R.string.error_certificate_is_replaced);

        public final int code;
        public final int stringResource;

        INTERNAL_NETWORK_ERROR(int code, int stringResource) {
            this.code = code;
            this.stringResource = stringResource;
        }
    }

    /**
     * The codes any API may answer.
     */
    public enum WEBAPI_ERROR {
        UNKNOWN(WebApiErrorCode.WEBAPI_ERR_UNKNOWN),
        BAD_REQUEST(WebApiErrorCode.WEBAPI_ERR_BAD_REQUEST),
        NO_SUCH_API(WebApiErrorCode.WEBAPI_ERR_NO_SUCH_API),
        NO_SUCH_METHOD(WebApiErrorCode.WEBAPI_ERR_NO_SUCH_METHOD),
        NOT_SUPPORTED_VERSION(WebApiErrorCode.WEBAPI_ERR_NOT_SUPPORTED_VERSION),
        NO_PERMISSION(WebApiErrorCode.WEBAPI_ERR_NO_PERMISSION),
        SESSION_TIMEOUT(WebApiErrorCode.WEBAPI_ERR_SESSION_TIMEOUT),
        SESSION_INTERRUPT(WebApiErrorCode.WEBAPI_ERR_SESSION_INTERRUPT),
        COMPOUND_STOP(WebApiErrorCode.WEBAPI_ERR_COMPOUND_STOP),
        NO_REQUIRED_PARAM(WebApiErrorCode.WEBAPI_ERR_NO_REQUIRED_PARAM),
        SID_NOT_FOUND(WebApiErrorCode.WEBAPI_ERR_SID_NOT_FOUND),
        RELAY_DISABLED(WebApiErrorCode.RELAY_ERR_DISABLED),
        RELAY_QC_ID_NOT_FOUND(WebApiErrorCode.RELAY_ERR_QC_ID_NOT_FOUND),
        RELAY_QC_DS_OFFLINE(WebApiErrorCode.RELAY_ERR_QC_DS_OFFLINE),
        NO_APP_PRIVILEGE(WebApiErrorCode.WEBAPI_ERR_NO_APP_PRIVILEGE);

        public final int code;
        public final int stringResource;

        /**
         * Code and message resource are copied from WebApiErrorCode once, when the enum first
         * loads, so they follow that table.
         */
        WEBAPI_ERROR(WebApiErrorCode error) {
            this.code = error.getCode();
            this.stringResource = error.getResId();
        }
    }

    /**
     * The codes of SYNO.API.Auth.
     */
    public enum WEBAPI_AUTH_ERROR {
        INVALID(WebApiErrorCode.WEBAPI_AUTH_ERR_INVALID),
        DISABLED(WebApiErrorCode.WEBAPI_AUTH_ERR_DISABLED),
        PRIVILEGE(WebApiErrorCode.WEBAPI_AUTH_ERR_PRIVILEGE),
        OTP_REQUIRE(WebApiErrorCode.WEBAPI_AUTH_ERR_OTP_REQUIRE),
        OTP_INVALID(WebApiErrorCode.WEBAPI_AUTH_ERR_OTP_INVALID),
        PORTAL_PORT_INVALID(WebApiErrorCode.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID),
        /**
         * The WebApiErrorCode constant used here is named WEBAPI_AUTH_ERR_OTP_ENFORCED0, and
         * NotLoginException.isOtpForced tests its code.
         */
        OTP_ENFORCED(WebApiErrorCode.WEBAPI_AUTH_ERR_OTP_ENFORCED0),
        MAX_TRIES(WebApiErrorCode.WEBAPI_AUTH_ERR_MAX_TRIES),
        /**
         * This constant and the three after it take LDAP codes from WebApiErrorCode but sit with
         * the auth codes, so NotLoginException checks them the same way.
         */
        PWD_EXPIRED_CANT_CHANGE(WebApiErrorCode.WEBAPI_LDAP_ERR_PWD_EXPIRED_CANT_CHANGE),
        PWD_EXPIRED(WebApiErrorCode.WEBAPI_LDAP_ERR_PWD_EXPIRED),
        PWD_MUST_CHANGE(WebApiErrorCode.WEBAPI_LDAP_ERR_PWD_MUST_CHANGE),
        ACC_LOCKED(WebApiErrorCode.WEBAPI_LDAP_ERR_ACCOUNT_LOCKED);

        public final int code;
        public final int stringResource;

        WEBAPI_AUTH_ERROR(WebApiErrorCode error) {
            this.code = error.getCode();
            this.stringResource = error.getResId();
        }
    }
}
