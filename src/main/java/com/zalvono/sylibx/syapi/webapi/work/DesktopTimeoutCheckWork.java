/*
 * Prepares the call that checks the global desktop-timeout setting. Sending the call and handling
 * the response are left to AbstractApiRequestWork, which reads the reply only as a
 * BasicResponseVo.
 */
package com.zalvono.sylibx.syapi.webapi.work;

import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.request.ApiDesktopTimeout;
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;

/**
 * Pre-checking Global timeout setting.
 */

public class DesktopTimeoutCheckWork<Result> extends AbstractApiRequestWork<Result, BasicResponseVo> {

    public DesktopTimeoutCheckWork(WorkEnvironment environment) {
        super(environment);
    }

    @Override
    protected ApiRequestCall<BasicResponseVo> onPrepareRequestCall() {
        ApiDesktopTimeout apiDesktopTimeout = new ApiDesktopTimeout();
        // Each preparation builds a new request object and switches it to its check mode.
        return apiDesktopTimeout.setAsCheck();
    }

}
