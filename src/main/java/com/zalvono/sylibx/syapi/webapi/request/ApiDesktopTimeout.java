/*
 * Builds a single parameterless check call on the desktop timeout API, typed to a basic response.
 */
package com.zalvono.sylibx.syapi.webapi.request;

import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo;

public class ApiDesktopTimeout extends ApiRequest {
    private static final String API_NAME = "SYNO.Core.Desktop.Timeout";

    private static final String METHOD_NAME_CHECK = "check";

    public ApiDesktopTimeout() {
        super(API_NAME);
    }

    /**
     * Adds no parameters of its own; only the method is set before the call is generated.
     */
    public ApiRequestCall<BasicResponseVo> setAsCheck() {
        setApiMethod(Method.CHECK);

        return generateCall(BasicResponseVo.class);
    }

    private enum Method implements AbstractApiRequest.Method {
        CHECK(METHOD_NAME_CHECK);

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
