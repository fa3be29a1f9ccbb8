/*
 * Base for web API requests. Each instance carries an API name, a method and a VersionComputer.
 * generateJsonObject combines them with the collected parameters into one JSON object, asking an
 * ApiRetriever for the Api whose supported versions decide the version number. Subclasses pick a
 * method with setApiMethod before the object is built, and may add error codes by overriding
 * createErrorBuilder, whose result is cached once per concrete class in a static map. A cancel
 * flag and a free tag object are kept for callers.
 */
package com.zalvono.sylibx.syapi.webapi.request;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalvono.sylibx.syapi.request.AbstractRequest;
import com.zalvono.sylibx.syapi.webapi.net.Api;
import com.zalvono.sylibx.syapi.webapi.net.ApiRetriever;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.Common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractApiRequest extends AbstractRequest {
    public interface Method {
        String toString();
    }

    private static final String API = "api";
    private static final String VERSION = "version";
    private static final String METHOD = "method";
    private static final int WEBAPI_DEFAULT_API_VERSION = 1;
    /**
     * Shared by all instances and keyed by runtime class, so every instance of one subclass reuses
     * the first builder made, including the Context it was made with.
     */
    private static final Map<Class, WebApiError.Builder> sErrorBuilderMap = new ConcurrentHashMap<Class, WebApiError.Builder>();
    protected String mApiName;
    private Method mMethod;
    protected VersionComputer mVersionComputer;
    protected String mDownloadFileName;
    private boolean mIsCanceled = false;
    private Object mTag = null;

    protected AbstractApiRequest(String apiName, VersionComputer versionComputer, boolean bIsForJsonFormat) {
        super();
        setForJsonFormat(bIsForJsonFormat);
        setApiName(apiName);
        setVersionComputer(versionComputer);
        // Runs last, after name, format and version computer are set. Because it is called from
        // this constructor, a subclass override runs before the subclass's own field initializers
        // and constructor body.
        generateRequestParams();
    }

    protected AbstractApiRequest(String apiName) {
        // Without a computer the version is fixed at 1, and through the three-argument overload
        // JSON format is on.
        this(apiName, new SimpleVersionComputer(WEBAPI_DEFAULT_API_VERSION));
    }

    protected AbstractApiRequest(String apiName, boolean bIsForJsonFormat) {
        this(apiName, new SimpleVersionComputer(WEBAPI_DEFAULT_API_VERSION), bIsForJsonFormat);
    }

    protected AbstractApiRequest(String apiName, VersionComputer versionComputer) {
        this(apiName, versionComputer, true);
    }

    protected abstract void generateRequestParams();

    @SuppressWarnings("WeakerAccess")
    protected final WebApiError.Builder createBaseErrorBuilder(Context context) {
        WebApiError.Builder builder = new WebApiError.Builder(context);

        for (Common.INTERNAL_NETWORK_ERROR error : Common.INTERNAL_NETWORK_ERROR.values()) {
            builder.registerError(error.code, error.stringResource);
        }

        for (Common.WEBAPI_ERROR error : Common.WEBAPI_ERROR.values()) {
            builder.registerError(error.code, error.stringResource);
        }

        return builder;
    }

    protected WebApiError.Builder createErrorBuilder(Context context) {
        return createBaseErrorBuilder(context);
    }

    protected final WebApiError.Builder getErrorBuilder(Context context) {
        Class thisClass = this.getClass();
        WebApiError.Builder builder = sErrorBuilderMap.get(thisClass);

        // Built on the first lookup for this class; later calls return the cached builder and
        // ignore their own context.
        if (builder == null) {
            builder = createErrorBuilder(context);
            sErrorBuilderMap.put(thisClass, builder);
        }

        return builder;
    }

    public WebApiError getError(Context context, int errorCode) {
        return getErrorBuilder(context).build(this, errorCode);
    }

    protected void setApiName(String apiName) {
        mApiName = apiName;
    }

    protected void setApiMethod(Method method) {
        mMethod = method;
    }

    protected void setVersionComputer(VersionComputer versionComputer) {
        mVersionComputer = versionComputer;
    }

    public void tag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    protected JsonObject generateJsonObject(ApiRetriever apiRetriever) {
        Api api = apiRetriever.retrieve(mApiName);
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(API, mApiName);
        // mMethod must already be set by a setAs call, or this throws NullPointerException.
        jsonObject.addProperty(METHOD, mMethod.toString());

        int version = mVersionComputer.computeVersion(api);
        jsonObject.addProperty(VERSION, version);

        // Parameters are added after api, method and version, so a parameter with one of those
        // keys replaces the value added above.
        Map<String, JsonElement> params = getParamsCopy();
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            jsonObject.add(entry.getKey(), entry.getValue());
        }

        return jsonObject;
    }

    public String getDownloadFileName() {
        return mDownloadFileName;
    }

    public String getApiName() {
        return mApiName;
    }

    public String getMethod() {
        return mMethod.toString();
    }

    /**
     * mark the http call as cancelled.
     */
    public void setCanceled() {
        mIsCanceled = true;
    }

    /**
     * whether the http call has been cancelled.
     */
    public boolean isCanceled() {
        return mIsCanceled;
    }
}
