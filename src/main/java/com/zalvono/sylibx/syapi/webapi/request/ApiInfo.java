/*
 * Builds query calls on the API info service. One asks about all APIs, one asks only about this
 * info API itself, and one pins version 1 while telling the transport, through a header, which
 * versions it may retry with.
 */
package com.zalvono.sylibx.syapi.webapi.request;

import com.google.gson.Gson;
import com.zalvono.sylibx.syapi.webapi.net.Api;
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.vos.response.ApiInfoWithMetaResponse;
import com.zalvono.sylibx.syapi.webapi.vos.response.ApiResponseVo;

public class ApiInfo extends ApiRequest {
    public static final String API_NAME = "SYNO.API.Info";

    private static final String METHOD_NAME_QUERY = "query";
    private static final int VERSION_1 = 1;

    // Support DSM 8 API Auto Retry
    private static final int VERSION_2_SUPPORT_DSM_8 = 2;
    /**
     * Gson serializes the array to the JSON text [1,2], which becomes the header value listing
     * both versions.
     */
    private static final String SUPPORTED_RETRY_VERSION = new Gson().toJson(new int[]{VERSION_1, VERSION_2_SUPPORT_DSM_8});

    private static final String PARAM_KEY_QUERY = "query";
    private static final String PARAM_KEY_QUERY__VALUE_ALL = "all";

    public ApiInfo() {
        super(API_NAME, false);
    }

    public ApiRequestCall<ApiResponseVo> setAsQuery() {
        setApiMethod(Method.QUERY);

        putParam(PARAM_KEY_QUERY, PARAM_KEY_QUERY__VALUE_ALL);

        return generateCall(ApiResponseVo.class);
    }

    public ApiRequestCall<ApiInfoWithMetaResponse> setAsQueryWithAutoRetry() {
        setApiMethod(Method.QUERY);
        // force syhttp3 auto retry
        setVersionComputer((api) -> VERSION_1);
        putHeader("x-syhttp3-auto-retry-with-supported-versions", SUPPORTED_RETRY_VERSION);
        putParam(PARAM_KEY_QUERY, PARAM_KEY_QUERY__VALUE_ALL);

        return generateCall(ApiInfoWithMetaResponse.class);
    }


    public ApiRequestCall<ApiResponseVo> setAsQuerySelf() {
        setApiMethod(Method.QUERY);

        // Passes its own API name as the query value instead of "all", narrowing the query to this
        // API.
        putParam(PARAM_KEY_QUERY, API_NAME);

        return generateCall(ApiResponseVo.class);
    }

    private enum Method implements AbstractApiRequest.Method {
        QUERY(METHOD_NAME_QUERY);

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
