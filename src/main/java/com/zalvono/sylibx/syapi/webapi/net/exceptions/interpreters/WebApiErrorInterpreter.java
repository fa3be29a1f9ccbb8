/*
 * Converts failures from an API request into WebApiErrorException objects. A numeric error code is
 * resolved to a WebApiError through the request. It becomes a NotLoginException when it is an
 * authentication failure on an ApiAuth request or one of the internal relay and QuickConnect
 * codes, and a plain WebApiErrorException otherwise. A thrown exception is converted only when it
 * is an SSL handshake or peer-verification failure; it then becomes a NotLoginException carrying
 * the certificate-differ error together with the original exception.
 */
package com.zalvono.sylibx.syapi.webapi.net.exceptions.interpreters;

import android.content.Context;

import com.zalvono.sylibx.syapi.webapi.net.exceptions.Common;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.NotLoginException;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.WebApiErrorException;
import com.zalvono.sylibx.syapi.webapi.request.ApiAuth;
import com.zalvono.sylibx.syapi.webapi.request.ApiRequest;
import com.zalvono.sylibx.syapi.webapi.request.WebApiError;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class WebApiErrorInterpreter {
    private Context mContext;
    private ApiRequest mApiRequest;

    public WebApiErrorInterpreter(Context context, ApiRequest apiRequest) {
        mContext = context;
        mApiRequest = apiRequest;
    }

    protected final Context getContext() {
        return mContext;
    }

    protected final ApiRequest getApiRequest() {
        return mApiRequest;
    }

    public WebApiErrorException interpreteAsWebApiErrorException(int errorCode) {
        Context context = this.getContext();
        ApiRequest apiRequest = this.getApiRequest();
        // The error is resolved before classification, so both result types wrap the same
        // WebApiError for a given code.
        WebApiError webApiError = apiRequest.getError(context, errorCode);

        if (this.isAuthNotLoginError(errorCode)) {
            return new NotLoginException(webApiError);
        } else if (errorCode == Common.INTERNAL_NETWORK_ERROR.RELAY_TUNNEL_DISABLE.code) {
            return new NotLoginException(webApiError);
        } else if (errorCode == Common.INTERNAL_NETWORK_ERROR.QUICK_CONNECT_ID_NOT_FOUND.code) {
            return new NotLoginException(webApiError);
        } else if (errorCode == Common.INTERNAL_NETWORK_ERROR.QUICK_CONNECT_NO_SERVER_INFO.code) {
            return new NotLoginException(webApiError);
        } else if (errorCode == Common.INTERNAL_NETWORK_ERROR.RELAY_OTHERS.code) {
            return new NotLoginException(webApiError);
        } else {
            return new WebApiErrorException(webApiError);
        }
    }

    /**
     * Auth error codes count only for ApiAuth requests. The same number coming from any other
     * request type yields a plain WebApiErrorException.
     */
    private boolean isAuthNotLoginError(int errorCode) {
        ApiRequest apiRequest = this.getApiRequest();

        return apiRequest instanceof ApiAuth && (errorCode == Common.WEBAPI_AUTH_ERROR.INVALID.code
                || errorCode == Common.WEBAPI_AUTH_ERROR.DISABLED.code
                || errorCode == Common.WEBAPI_AUTH_ERROR.PRIVILEGE.code
                || errorCode == Common.WEBAPI_AUTH_ERROR.OTP_REQUIRE.code
                || errorCode == Common.WEBAPI_AUTH_ERROR.OTP_INVALID.code
                || errorCode == Common.WEBAPI_AUTH_ERROR.PORTAL_PORT_INVALID.code
                || errorCode == Common.WEBAPI_AUTH_ERROR.OTP_ENFORCED.code
                || errorCode == Common.WEBAPI_AUTH_ERROR.MAX_TRIES.code
                || errorCode == Common.WEBAPI_AUTH_ERROR.PWD_EXPIRED_CANT_CHANGE.code
                || errorCode == Common.WEBAPI_AUTH_ERROR.PWD_EXPIRED.code
                || errorCode == Common.WEBAPI_AUTH_ERROR.PWD_MUST_CHANGE.code
                || errorCode == Common.WEBAPI_AUTH_ERROR.ACC_LOCKED.code);
    }

    public boolean isCertificateException(Exception e) {
        // Handshake and peer verification failures are both treated as certificate errors
        return (e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException);
    }

    /**
     * Returns null for every non-certificate exception, so callers must check the result before
     * throwing or using it.
     */
    public WebApiErrorException interpreteAsWebApiErrorException(Exception exception) {
        Context context = mContext;

        if (isCertificateException(exception)) {
            // The error comes from a fixed internal code, not from the exception's contents. The
            // exception itself is passed along to the NotLoginException.
            WebApiError webApiError = mApiRequest.getError(context, ApiAuth.INTERNAL_AUTH_ERR__CERTIFICATE_DIFFER);
            return new NotLoginException(webApiError, exception);
        } else {
            return null;
        }
    }
}
