/*
 * Queries the server's API information with automatic retry. Every returned API is wrapped in an
 * Api and stored, together with the meta data, in the environment's API manager. The work does not
 * depend on a login session.
 */
package com.zalvono.sylibx.syapi.webapi.work;

import com.zalvono.sylibx.apivo.vo.ApiInfoVo;
import com.zalvono.sylibx.apivo.vo.DsmQueryInfoVo;
import com.zalvono.sylibx.apivo.vo.MetaVo;
import com.zalvono.sylibx.syapi.webapi.net.Api;
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.request.ApiInfo;
import com.zalvono.sylibx.syapi.webapi.vos.response.ApiInfoWithMetaResponse;
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Response the work about using APIs to search API's link-path
 */

public class WebApiFetchWork<Result> extends AbstractApiRequestWork<Result, ApiInfoWithMetaResponse> {

    public WebApiFetchWork(WorkEnvironment environment) {
        super(environment);
    }

    @Override
    protected ApiRequestCall<ApiInfoWithMetaResponse> onPrepareRequestCall() {
        return new ApiInfo().setAsQueryWithAutoRetry();
    }

    /**
     * handle for getting meta data and web-api check to environment
     */
    @Override
    protected void onHandleResponse(ApiInfoWithMetaResponse responseVo) {
        // A null response, null data or null API map ends handling early and leaves the manager's
        // known APIs unchanged.
        if (responseVo == null) {
            return;
        }
        DsmQueryInfoVo dsmQueryInfoVo = responseVo.getData();
        Map<String, ApiInfoVo> infoVoMap = dsmQueryInfoVo != null ? dsmQueryInfoVo.getApis() : null;
        if (infoVoMap == null) {
            return;
        }
        MetaVo metaVo = dsmQueryInfoVo.getMeta();
        HashMap<String, Api> apis = new HashMap<>();
        // Keys are kept as given, so the map holds one Api per API name in the response. The meta
        // data may be null and is passed on as it is.
        for (String key : infoVoMap.keySet()) {
            ApiInfoVo infoVo = infoVoMap.get(key);
            apis.put(key, new Api(infoVo));
        }
        getWorkEnvironment().getApiManager().setKnownAPIsAndMeta(apis, metaVo);
    }

    /**
     * Web-API fetching work needs no login session.
     */
    @Override
    protected boolean dependsOnLogin() {
        return false;
    }
}
