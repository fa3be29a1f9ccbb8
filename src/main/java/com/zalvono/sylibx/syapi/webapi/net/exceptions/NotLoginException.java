/*
 * Tells, from the error code alone, which sign-in, relay or certificate failure stopped a
 * connection. Each single-code check compares the wrapped WebApiError's code with one Common
 * constant through the inherited isCode. While those codes differ, at most one single-code check
 * holds for a given error. isQuickConnectFailed combines the four relay checks.
 */
package com.zalvono.sylibx.syapi.webapi.net.exceptions;

import com.zalvono.sylibx.syapi.webapi.request.WebApiError;

/**
 * The connection is not logged in: a sign-in was refused, the relay or QuickConnect failed, or the
 * server's certificate changed.
 */
public class NotLoginException extends WebApiErrorException {

    /**
     * Only the code and message of webApiError are kept, with no cause.
     */
    public NotLoginException(WebApiError webApiError) {
        super(webApiError);
    }

    /**
     * Keeps the lower-level exception as the cause, reachable through getCause, while the code
     * still decides every check below.
     */
    public NotLoginException(WebApiError webApiError, Exception cause) {
        super(webApiError, cause);
    }

    public boolean isAuthFail() {
        return isCode(Common.WEBAPI_AUTH_ERROR.INVALID.code);
    }

    public boolean isAuthDisabled() {
        return isCode(Common.WEBAPI_AUTH_ERROR.DISABLED.code);
    }

    public boolean isNoPermissionError() {
        return isCode(Common.WEBAPI_AUTH_ERROR.PRIVILEGE.code);
    }

    public boolean isOtpRequire() {
        return isCode(Common.WEBAPI_AUTH_ERROR.OTP_REQUIRE.code);
    }

    public boolean isOtpInvalid() {
        return isCode(Common.WEBAPI_AUTH_ERROR.OTP_INVALID.code);
    }

    public boolean isInvalidPortalPort() {
        return isCode(Common.WEBAPI_AUTH_ERROR.PORTAL_PORT_INVALID.code);
    }

    public boolean isOtpForced() {
        return isCode(Common.WEBAPI_AUTH_ERROR.OTP_ENFORCED.code);
    }

    public boolean isMaxTries() {
        return isCode(Common.WEBAPI_AUTH_ERROR.MAX_TRIES.code);
    }

    public boolean isPwdExpiredCantChange() {
        return isCode(Common.WEBAPI_AUTH_ERROR.PWD_EXPIRED_CANT_CHANGE.code);
    }

    public boolean isPwdExpired() {
        return isCode(Common.WEBAPI_AUTH_ERROR.PWD_EXPIRED.code);
    }

    public boolean isPwdMustChange() {
        return isCode(Common.WEBAPI_AUTH_ERROR.PWD_MUST_CHANGE.code);
    }

    public boolean isAccLocked() {
        return isCode(Common.WEBAPI_AUTH_ERROR.ACC_LOCKED.code);
    }

    /**
     * This check and the next three test internal codes from INTERNAL_NETWORK_ERROR rather than
     * codes from WebApiErrorCode.
     */
    public boolean isRelayTunnelDisabled() {
        return isCode(Common.INTERNAL_NETWORK_ERROR.RELAY_TUNNEL_DISABLE.code);
    }

    public boolean isQuickConnectIdNotFound() {
        return isCode(Common.INTERNAL_NETWORK_ERROR.QUICK_CONNECT_ID_NOT_FOUND.code);
    }

    public boolean isQuickConnectNoServerInfo() {
        return isCode(Common.INTERNAL_NETWORK_ERROR.QUICK_CONNECT_NO_SERVER_INFO.code);
    }

    public boolean isRelayOthers() {
        return isCode(Common.INTERNAL_NETWORK_ERROR.RELAY_OTHERS.code);
    }

    /**
     * Any relay or QuickConnect failure, the disabled tunnel included.
     */
    public boolean isQuickConnectFailed() {
        // Example: an error with code 29020305, QUICK_CONNECT_NO_SERVER_INFO, makes this true
        // while isNetworkError stays false, because that check covers only the base plus 1 and
        // plus 2.
        return isRelayTunnelDisabled() || isQuickConnectIdNotFound() || isQuickConnectNoServerInfo() || isRelayOthers();
    }

    public boolean isCertificateDiffer() {
        // Matches the ApiAuth code that Common reuses for CERTIFICATE_DIFFER.
        return isCode(Common.INTERNAL_NETWORK_ERROR.CERTIFICATE_DIFFER.code);
    }
}
