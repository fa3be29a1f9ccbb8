package com.zalvono.sylibx.syapi.webapi.request;

import android.content.Context;

import com.zalvono.sylibx.syapi.webapi.net.exceptions.Common;
import com.zalvono.sylibx.webapi.throwable.WebApiException;

import java.util.HashMap;
import java.util.Map;

/**
 * An error code with its message, and what it means for the connection: a session the server
 * lost is worth a new login, a missing network or connection is not.
 */
public class WebApiError {
    private final int mErrorCode;
    private final String mErrorMessage;

    private WebApiError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public boolean isNetworkError() {
        return mErrorCode == Common.INTERNAL_NETWORK_ERROR.NO_NETWORK.code
                || mErrorCode == Common.INTERNAL_NETWORK_ERROR.CONNECT_NOT_SET.code;
    }

    public boolean isToTryRecoverConnection() {
        return mErrorCode == Common.WEBAPI_ERROR.NO_PERMISSION.code
                || mErrorCode == Common.WEBAPI_ERROR.SESSION_TIMEOUT.code
                || mErrorCode == Common.WEBAPI_ERROR.SESSION_INTERRUPT.code
                || mErrorCode == Common.WEBAPI_ERROR.SID_NOT_FOUND.code;
    }

    /**
     * Knows the message of each registered code; any other code, or one registered without a
     * message of its own, is told as the web API names it.
     */
    public static class Builder {
        private final Context mContext;
        private final Map<Integer, Integer> mStringResources = new HashMap<>();

        public Builder(Context context) {
            mContext = context;
        }

        public void registerError(int errorCode, int stringResource) {
            mStringResources.put(errorCode, stringResource);
        }

        public WebApiError build(AbstractApiRequest request, int errorCode) {
            Integer stringResource = mStringResources.get(errorCode);
            String message = (stringResource != null && stringResource != 0)
                    ? mContext.getString(stringResource)
                    : new WebApiException(errorCode).getMessage(mContext);
            return new WebApiError(errorCode, message);
        }
    }
}
