/*
 * Wraps a list of other requests into one request whose compound parameter holds each inner
 * request's JSON object, plus stop_when_error and an optional parallel mode. The inner list is
 * held by this object. It is turned into JSON both when prepare runs and when this request is
 * itself serialized through generateJsonObject.
 */
package com.zalvono.sylibx.syapi.webapi.request;

import com.google.gson.JsonObject;
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.net.ApiRetriever;
import com.zalvono.sylibx.syapi.webapi.vos.response.CompoundResponseVo;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ApiCompound extends ApiRequest {
    private static final String API_NAME = "SYNO.Entry.Request";

    private static final String METHOD_NAME_REQUEST = "request";

    private static final String PARAM_KEY__COMPOUND = "compound";
    private static final String PARAM_KEY__STOP_WHEN_ERROR = "stop_when_error";
    private static final String PARAM_KEY__MODE = "mode";
    private static final String MODE__PARALLEL = "parallel";


    private List<ApiRequest> mRequestList;

    public ApiCompound() {
        super(API_NAME);
        mRequestList = new ArrayList<>();
    }

    /**
     * Defaults to stopWhenError false and sends no mode parameter.
     */
    public ApiRequestCall<CompoundResponseVo> setAsRequest(List<ApiRequest> requestList) {
        return setAsRequest(requestList, false);
    }

    public ApiRequestCall<CompoundResponseVo> setAsRequest(List<ApiRequest> requestList, boolean stopWhenError) {
        return setAsRequest(requestList, stopWhenError, false);
    }

    public ApiRequestCall<CompoundResponseVo> setAsRequest(List<ApiRequest> requestList, boolean stopWhenError,
                                                           boolean isParallel) {
        setApiMethod(Method.REQUEST);

        putParam(PARAM_KEY__STOP_WHEN_ERROR, stopWhenError);

        if (isParallel) {
            putParam(PARAM_KEY__MODE, MODE__PARALLEL);
        }

        // Copies the elements into the held list, so later changes to the caller's list do not
        // affect this request, though the inner request objects themselves are shared.
        mRequestList.clear();
        mRequestList.addAll(requestList);

        return generateCall(CompoundResponseVo.class);
    }

    private void prepareCompound(ApiRetriever apiRetriever) {
        // Dropping the old value first means repeated preparation rebuilds the compound array from
        // the current list instead of keeping a stale one.
        removeParam(PARAM_KEY__COMPOUND);

        List<JsonObject> jsonObjectList = new ArrayList<>();
        for (ApiRequest apiRequest : mRequestList) {
            // Each inner request resolves its own Api and version through the same retriever, in
            // list order.
            jsonObjectList.add(apiRequest.generateJsonObject(apiRetriever));
        }

        putParam(PARAM_KEY__COMPOUND, jsonObjectList);
    }

    @Override
    protected JsonObject generateJsonObject(ApiRetriever apiRetriever) {
        prepareCompound(apiRetriever);

        return super.generateJsonObject(apiRetriever);
    }

    @Override
    void prepare(ApiRetriever apiRetriever) {
        super.prepare(apiRetriever);

        prepareCompound(apiRetriever);
    }

    private enum Method implements AbstractApiRequest.Method {
        REQUEST(METHOD_NAME_REQUEST);

        private String str;

        Method(String str) {
            this.str = str;
        }

        @Override
        public String toString() {
            return str;
        }
    }
}
