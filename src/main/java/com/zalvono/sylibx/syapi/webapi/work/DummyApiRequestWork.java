/*
 * Builds a call from DummyApiRequest and leaves sending and response handling to the shared API
 * request work.
 */
package com.zalvono.sylibx.syapi.webapi.work;

import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.request.DummyApiRequest;
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;

/**
 * A work that sends a dummy API request.
 */

public class DummyApiRequestWork extends AbstractApiRequestWork<Void, BasicResponseVo> {

    public DummyApiRequestWork(WorkEnvironment environment) {
        super(environment);
    }

    @Override
    protected ApiRequestCall<BasicResponseVo> onPrepareRequestCall() {
        // A new request is created on each preparation, so no call object is shared between runs.
        return new DummyApiRequest().generateCall();
    }

}
