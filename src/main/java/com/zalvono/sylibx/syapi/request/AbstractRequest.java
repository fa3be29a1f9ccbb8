/*
 * Base for API requests: subclasses fill the shared RequestParams through typed putParam calls,
 * which turn a null value into an explicit JSON null rather than dropping the key. A separate map
 * holds per-parameter attributes, and a flag records whether values should be rendered in JSON
 * form; AbstractRequestInterpreter later reads the parameters and that flag to build the HTTP
 * body.
 */
package com.zalvono.sylibx.syapi.request;

import com.google.gson.JsonElement;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractRequest {
    private boolean mJsonFormatForParameterInUrl;
    /**
     * Assigned by subclasses; it must be set before any put, remove, copy or append call, since
     * each of those dereferences it.
     */
    protected RequestParams mRequestParams;

    /**
     * Keyed by parameter name but kept apart from mRequestParams: removing a parameter leaves its
     * attributes in place.
     */
    private Map<String, RequestParamAttributes> mParamAttributes = new HashMap<>();

    protected void setForJsonFormat(boolean jsonFormatForParameterInUrl) {
        mJsonFormatForParameterInUrl = jsonFormatForParameterInUrl;
    }

    public boolean isForJsonFormat() {
        return this.mJsonFormatForParameterInUrl;
    }

    public RequestParams getRequestParams() {
        return mRequestParams;
    }

    public Map<String, JsonElement> getParamsCopy() {
        return this.mRequestParams.getParamsCopy();
    }

    protected final void putNullParam(String param) {
        this.mRequestParams.putNullParam(param);
    }
    /**
     * A null value is still sent, as JSON null, so the key appears in the body; the same holds for
     * each non-File overload below.
     */
    protected final void putParam(String param, Boolean value) {
        if (value != null) {
            this.mRequestParams.putParam(param, value);
        } else {
            putNullParam(param);
        }
    }
    protected final void putParam(String param, Number value) {
        if (value != null) {
            this.mRequestParams.putParam(param, value);
        } else {
            putNullParam(param);
        }
    }
    protected final void putParam(String param, Character value) {
        if (value != null) {
            this.mRequestParams.putParam(param, value);
        } else {
            putNullParam(param);
        }
    }
    protected final void putParam(String param, String value) {
        if (value != null) {
            this.mRequestParams.putParam(param, value);
        } else {
            putNullParam(param);
        }
    }
    protected final void putParam(String param, List value) {
        if (value != null) {
            this.mRequestParams.putParam(param, value);
        } else {
            putNullParam(param);
        }
    }
    protected final void putParam(String param, Map value) {
        if (value != null) {
            this.mRequestParams.putParam(param, value);
        } else {
            putNullParam(param);
        }
    }

    protected final void putParam(String key, File value) {
        // Offset 0 uploads the file from its start.
        putParam(key, value, 0);
    }

    protected final void putParam(String key, File value, long offset) {
        // Passed on unchanged; RequestParams files this under the fixed field name "file" and uses
        // key as the file name.
        this.mRequestParams.putParam(key, value, offset);
    }
    protected final void putParam(String param, String filename, File value) {
        putParam(param, filename, value, 0);
    }

    protected final void putParam(String param, String filename, File value, long offset) {
        this.mRequestParams.putParam(param, filename, value, offset);
    }
    public final void appendExtraParams(RequestParams extraParams) {
        this.mRequestParams.appendExtraParams(extraParams);
    }
    protected final void removeParam(String param) {
        this.mRequestParams.removeParam(param);
    }

    public final RequestParamAttributes getParamAttributes(String param) {
        // Returns null for a parameter whose attributes were never created.
        return mParamAttributes.get(param);
    }

    /**
     * Creates attributes on first request and returns the same instance afterwards, so changes
     * made through it persist.
     */
    protected final RequestParamAttributes getOrNewParamAttributes(String param) {
        if (!mParamAttributes.containsKey(param)) {
            mParamAttributes.put(param, new RequestParamAttributes());
        }
        return mParamAttributes.get(param);
    }

    protected final void removeParamAttributes(String param) {
        mParamAttributes.remove(param);
    }
}
