/*
 * Pairs an ApiRequest with a call type and the class the response is expected as. Its type checks
 * group each recoverable variant with its plain download or upload kind.
 */
package com.zalvono.sylibx.syapi.webapi.net;

import com.zalvono.sylibx.syapi.webapi.request.ApiRequest;

public final class ApiRequestCall<T> {

    private Type mType;
    private ApiRequest mRequest;
    private Class<T> mReturnType;

    public ApiRequestCall(Type type, ApiRequest request, Class<T> returnType) {
        this.mType = type;
        this.mRequest = request;
        this.mReturnType = returnType;
    }

    /**
     * Normal, Dummy and Debug each match only their own check; Download and Upload each have a
     * recoverable variant.
     */
    public enum Type {
        Normal, Download, RecoverableDownload, Upload, RecoverableUpload, Dummy, Debug;

    }

    public boolean isTypeNormal() {
        return (Type.Normal.equals(mType));
    }

    public boolean isTypeDownload() {
        return (Type.Download.equals(mType) || Type.RecoverableDownload.equals(mType));
    }

    public boolean isTypeUpload() {
        return (Type.Upload.equals(mType) || Type.RecoverableUpload.equals(mType));
    }

    /**
     * True for either recoverable variant; such a call also answers true to isTypeDownload or
     * isTypeUpload.
     */
    public boolean isTypeRecoverable() {
        return (Type.RecoverableDownload.equals(mType)) || Type.RecoverableUpload.equals(mType);
    }

    public boolean isTypeDummy() {
        return (Type.Dummy.equals(mType));
    }

    public boolean isTypeDebug() {
        return (Type.Debug.equals(mType));
    }


    /**
     * Retrieve the {@link ApiRequest}
     *
     * @return {@link ApiRequest}
     */
    public final ApiRequest getRequest() {
        return mRequest;
    }

    public final Class<T> getReturnType() {
        return mReturnType;
    }

}
