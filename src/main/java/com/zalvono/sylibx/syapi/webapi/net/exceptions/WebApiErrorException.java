/*
 * Wraps a WebApiError so callers can catch it and query its code. The Throwable message is the
 * error's message, and the public queries pass straight to the wrapped error.
 */
package com.zalvono.sylibx.syapi.webapi.net.exceptions;

import com.zalvono.sylibx.syapi.webapi.request.WebApiError;

/**
 * A request that ended with an error code: the server's, or an internal one.
 */
public class WebApiErrorException extends Exception {
    private final WebApiError mWebApiError;

    public WebApiErrorException(WebApiError webApiError) {
        // A null webApiError fails in the next constructor with a NullPointerException at
        // getErrorMessage.
        this(webApiError, null);
    }

    protected WebApiErrorException(WebApiError webApiError, Exception cause) {
        super(webApiError.getErrorMessage(), cause);
        mWebApiError = webApiError;
    }

    public WebApiError getWebApiError() {
        return mWebApiError;
    }

    public String getErrorMessage() {
        return mWebApiError.getErrorMessage();
    }

    public boolean isNetworkError() {
        return mWebApiError.isNetworkError();
    }

    public boolean isToTryRecoverConnection() {
        return mWebApiError.isToTryRecoverConnection();
    }

    /**
     * Final and protected, so subclasses such as NotLoginException build their checks on this one
     * code comparison.
     */
    protected final boolean isCode(int code) {
        return mWebApiError.getErrorCode() == code;
    }
}
