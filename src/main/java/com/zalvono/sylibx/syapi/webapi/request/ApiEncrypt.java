/*
 * Builds the one getinfo call on the encryption API, typed to EncryptionGetInfoResponseVo.
 */
package com.zalvono.sylibx.syapi.webapi.request;

import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.vos.response.EncryptionGetInfoResponseVo;

public class ApiEncrypt extends ApiRequest {
    private static final String API_NAME = "SYNO.API.Encryption";
    private static final String METHOD_NAME_GET_INFO = "getinfo";

    public ApiEncrypt() {
        super(API_NAME);
    }

    /**
     * No parameters are added; like the other setAs methods, it sets the method and then generates
     * a call typed to the response class.
     */
    public ApiRequestCall<EncryptionGetInfoResponseVo> setAsGetInfo() {
        setApiMethod(Method.GET_INFO);

        return generateCall(EncryptionGetInfoResponseVo.class);
    }

    private enum Method implements AbstractApiRequest.Method {
        GET_INFO(METHOD_NAME_GET_INFO);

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
