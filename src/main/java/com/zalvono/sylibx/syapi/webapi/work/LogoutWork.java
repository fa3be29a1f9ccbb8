/*
 * Builds the logout call for one app, named by the package name given at construction, and reports
 * that the work does not depend on login.
 */
package com.zalvono.sylibx.syapi.webapi.work;

import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.request.ApiAuth;
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;

/**
 * You must provide the string of package-name to identify which app need to be logged out.
 */
public class LogoutWork<Result> extends AbstractApiRequestWork<Result, BasicResponseVo> {

    private String mPackageName;

    public LogoutWork(WorkEnvironment environment, String packageName) {
        super(environment);
        mPackageName = packageName;
    }

    @Override
    protected ApiRequestCall<BasicResponseVo> onPrepareRequestCall() {
        // The stored package name is passed on unchanged, null included, each time the call is
        // prepared.
        return new ApiAuth().setAsLogout(mPackageName);
    }

    @Override
    protected boolean dependsOnLogin() {
        return false;
    }
}
