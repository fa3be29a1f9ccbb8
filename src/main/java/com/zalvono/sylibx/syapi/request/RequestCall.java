/*
 * Bundles a request object with the class of its expected result and a call kind; the isType
 * checks compare against that kind with equals, so a null kind makes every check false.
 */
package com.zalvono.sylibx.syapi.request;

public class RequestCall<RequestParamType, ReturnType> {

    private Type mType;
    private RequestParamType mRequest;
    private Class<ReturnType> mReturnType;

    /**
     * For a non-null kind, exactly one of the four isType checks holds.
     */
    public enum Type {
        Normal, Download, Upload, Debug
    }

    public RequestCall(Type type, RequestParamType request, Class<ReturnType> returnType) {
        mType = type;
        mRequest = request;
        mReturnType = returnType;
    }

    public boolean isTypeNormal() {
        return Type.Normal.equals(mType);
    }

    public boolean isTypeDownload() {
        return Type.Download.equals(mType);
    }

    public boolean isTypeUpload() {
        return Type.Upload.equals(mType);
    }

    public boolean isTypeDebug() {
        return Type.Debug.equals(mType);
    }

    public final RequestParamType getRequest() {
        return mRequest;
    }

    public final Class<ReturnType> getReturnType() {
        return mReturnType;
    }
}
