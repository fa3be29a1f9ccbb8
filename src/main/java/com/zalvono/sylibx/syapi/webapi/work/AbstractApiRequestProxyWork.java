package com.zalvono.sylibx.syapi.webapi.work;

import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.WebApiErrorException;
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;

/**
 * Sends the request of a base work as its own, and hands the answer back to the base work, which
 * checks and handles it as if it had sent it.
 */
public abstract class AbstractApiRequestProxyWork<Result> extends AbstractApiRequestWork<Result, BasicResponseVo> {

    public AbstractApiRequestProxyWork(WorkEnvironment workEnvironment) {
        super(workEnvironment);
    }

    protected abstract AbstractApiRequestWork getBaseWork();

    @Override
    protected ApiRequestCall onPrepareRequestCall() {
        return getBaseWork().onPrepareRequestCall();
    }

    @Override
    protected boolean internalEntirelyHandledResponse(BasicResponseVo vo) throws WebApiErrorException {
        saveResponse(vo);
        return getBaseWork().entirelyHandledResponse(vo);
    }

    @Override
    protected boolean dependsOnLogin() {
        return getBaseWork().dependsOnLogin();
    }

    @Override
    public Result getResult() {
        return (Result) getBaseWork().getResult();
    }
}
