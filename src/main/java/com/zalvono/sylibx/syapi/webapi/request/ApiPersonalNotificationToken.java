/*
 * Builds the single get call on the notification token API, typed to
 * PersonalNotificationTokenGetResponseVo.
 */
package com.zalvono.sylibx.syapi.webapi.request;

import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.vos.response.PersonalNotificationTokenGetResponseVo;

public class ApiPersonalNotificationToken extends ApiRequest {
    private static final String API_NAME = "SYNO.Personal.Notification.Token";

    private static final String METHOD_NAME_GET = "get";

    public ApiPersonalNotificationToken() {
        super(API_NAME);
    }

    /**
     * Adds no parameters; only the method is set, and the version is left to the computer already
     * on this instance.
     */
    public ApiRequestCall<PersonalNotificationTokenGetResponseVo> setAsGet() {
        setApiMethod(Method.GET);

        return generateCall(PersonalNotificationTokenGetResponseVo.class);
    }

    private enum Method implements AbstractApiRequest.Method {
        GET(METHOD_NAME_GET);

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
