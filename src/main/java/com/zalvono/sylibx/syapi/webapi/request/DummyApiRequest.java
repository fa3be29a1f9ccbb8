package com.zalvono.sylibx.syapi.webapi.request;

import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo;

/**
 * A request that is never sent: ConnectionManager answers it with a success of its own.
 */
public class DummyApiRequest extends ApiRequest {
    public DummyApiRequest() {
        super(null);
    }

    public ApiRequestCall<BasicResponseVo> generateCall() {
        return new ApiRequestCall<>(ApiRequestCall.Type.Dummy, this, BasicResponseVo.class);
    }
}
