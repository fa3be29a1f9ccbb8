/*
 * Builds login and logout calls for the auth API, each choosing the highest protocol version the
 * server's Api reports support for. Login turns a LoginData into account, password, device name
 * and optional OTP and device-token parameters. The session parameter is marked to stay plain when
 * parameters are encrypted. The error builder adds the auth error codes on top of the shared
 * network and web API codes, and the device model comes from a replaceable SystemFacade.
 */
package com.zalvono.sylibx.syapi.webapi.request;

import android.content.Context;
import android.text.TextUtils;

import com.zalvono.sylibx.syapi.webapi.data.LoginData;
import com.zalvono.sylibx.syapi.webapi.misc.RealSystemFacade;
import com.zalvono.sylibx.syapi.webapi.misc.SystemFacade;
import com.zalvono.sylibx.syapi.webapi.net.Api;
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.Common;
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylibx.syapi.webapi.vos.response.LoginResponseVo;

public class ApiAuth extends ApiRequest {
    public static final String API_NAME = "SYNO.API.Auth";

    private static final String METHOD_NAME_LOGIN = "login";
    private static final String METHOD_NAME_LOGOUT = "logout";

    private static final String PARAM_KEY_ACCOUNT = "account";
    private static final String PARAM_KEY_PASSWD = "passwd";
    private static final String PARAM_KEY_SESSION = "session";
    private static final String PARAM_KEY__DEVICE_ID = "device_id";
    private static final String PARAM_KEY__DEVICE_NAME = "device_name";
    private static final String PARAM_KEY__ENABLE_DEVICE_TOKEN = "enable_device_token";
    private static final String PARAM_KEY__ENABLE_DEVICE_TOKEN__VALUE_YES = "yes";
    private static final String PARAM_KEY__ENABLE_DEVICE_TOKEN__VALUE_NO = "no";
    private static final String PARAM_KEY_OTP_CODE = "otp_code";

    private static final int API_VERSION = 1;

    // portal format
    private static final int API_VERSION_PORTAL = 4;

    /* API Version Feature map */
    // OTP Client support to add otp_code with enforced update, API version 5
    private static final int API_VERSION_OTP_ENFORCED = 5;

    // remember_device, API version 6
    public static final int API_VERSION_OTP_REMEMBER_DEVICE = 6;

    // error code
    private static final int INTERNAL_AUTH_ERR__BASE = 29020400;
    /**
     * Base plus one, so 29020401.
     */
    public static final int INTERNAL_AUTH_ERR__CERTIFICATE_DIFFER = INTERNAL_AUTH_ERR__BASE + 1;

    private static final String DEVICE_NAME_FORMAT = "%s - %s";

    /**
     * Supplies the device model for the login device name; replace it with setSystemFacade before
     * setAsLogin to change that value.
     */
    private SystemFacade mSystemFacade = new RealSystemFacade();

    public ApiAuth() {
        super(API_NAME, false);
    }

    @Override
    protected WebApiError.Builder createErrorBuilder(Context context) {
        // Runs only when getErrorBuilder has no cached builder for this class; the base codes are
        // registered first, then every auth error code.
        WebApiError.Builder builder = super.createErrorBuilder(context);

        for (Common.WEBAPI_AUTH_ERROR error : Common.WEBAPI_AUTH_ERROR.values()) {
            builder.registerError(error.code, error.stringResource);
        }

        return builder;
    }

    public void setSystemFacade(SystemFacade facade) {
        mSystemFacade = facade;
    }

    public ApiRequestCall<LoginResponseVo> setAsLogin(String session, String deviceName, LoginData loginData) {
        setVersionComputer(new VersionComputer() {
            @Override
            public int computeVersion(Api api) {
                // Tries 6, then 5, then 4, falling back to 1; for a server supporting 4 and 5 but
                // not 6 this returns 5.
                if (api.supportVersion(API_VERSION_OTP_REMEMBER_DEVICE)) {
                    return API_VERSION_OTP_REMEMBER_DEVICE;
                } else if (api.supportVersion(API_VERSION_OTP_ENFORCED)) {
                    return API_VERSION_OTP_ENFORCED;
                } else if (api.supportVersion(API_VERSION_PORTAL)) {
                    return API_VERSION_PORTAL;
                }
                return API_VERSION;
            }
        });
        // The model comes first, then the caller's name: model "ModelX" and name "Home" give
        // "ModelX - Home".
        String deviceDisplayName = String.format(DEVICE_NAME_FORMAT, mSystemFacade.model(), deviceName);
        setApiMethod(Method.LOGIN);
        putParam(PARAM_KEY_SESSION, session);
        // this session value should not be encrypted.
        getOrNewParamAttributes(PARAM_KEY_SESSION).setToKeepPlainInEncryption(true);
        putParam(PARAM_KEY_ACCOUNT, loginData.getAccount());
        putParam(PARAM_KEY_PASSWD, loginData.getPassword());
        putParam(PARAM_KEY__DEVICE_NAME, deviceDisplayName);
        // OTP parameters are added only for a non-empty code. enable_device_token is sent only
        // when the device is trusted, and then always as "yes", so an untrusted login omits the
        // key.
        if (!TextUtils.isEmpty(loginData.getOtpCode())) {
            putParam(PARAM_KEY_OTP_CODE, loginData.getOtpCode());

            boolean trustedDevice = loginData.isTrustDevice();
            String enableDeviceToken = trustedDevice ? PARAM_KEY__ENABLE_DEVICE_TOKEN__VALUE_YES : PARAM_KEY__ENABLE_DEVICE_TOKEN__VALUE_NO;

            if (trustedDevice) {
                putParam(PARAM_KEY__ENABLE_DEVICE_TOKEN, enableDeviceToken);
            }
        }
        // The device token is sent as device_id whenever it is non-empty, whether or not an OTP
        // code was given.
        if (!TextUtils.isEmpty(loginData.getDeviceToken())) {
            putParam(PARAM_KEY__DEVICE_ID, loginData.getDeviceToken());
        }

        return generateCall(LoginResponseVo.class);
    }

    public ApiRequestCall<BasicResponseVo> setAsLogout(String session) {
        setVersionComputer(new VersionComputer() {
            @Override
            public int computeVersion(Api api) {
                // Logout only distinguishes version 6 from the version 1 fallback; 4 and 5 are
                // never chosen here.
                if (api.supportVersion(API_VERSION_OTP_REMEMBER_DEVICE)) {
                    return API_VERSION_OTP_REMEMBER_DEVICE;
                }

                return API_VERSION;
            }
        });
        setApiMethod(Method.LOGOUT);
        putParam(PARAM_KEY_SESSION, session);

        return generateCall(BasicResponseVo.class);
    }

    /**
     * toString yields the wire name that goes into the method field of the request JSON.
     */
    private enum Method implements AbstractApiRequest.Method {
        LOGIN(METHOD_NAME_LOGIN),
        LOGOUT(METHOD_NAME_LOGOUT);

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
