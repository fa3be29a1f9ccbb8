/*
 * Reads and writes per-package notification settings. Get sends only the package. Setting mobile
 * delivery sends the full flag set, so the server receives the desktop and email values alongside
 * the changed mobile one.
 */
package com.zalvono.sylibx.syapi.webapi.request;

import com.zalvono.sylibx.syapi.webapi.data.PersonalNotificationSettings;
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylibx.syapi.webapi.vos.response.PersonalNotificationSettingsVo;

public class ApiPersonalNotificationSetting extends ApiRequest {
    private static final String API_NAME = "SYNO.Personal.Notification.Settings";

    private static final String METHOD_NAME_GET = "get";
    private static final String METHOD_NAME_SET = "set";

    private static final String PARAM_KEY__DESKTOP_ENABLE = "desktop_enable";
    private static final String PARAM_KEY__EMAIL_ENABLE = "email_enable";
    private static final String PARAM_KEY__EMAIL_PROVIDER = "email_provider";
    private static final String PARAM_KEY__EMAIL_RECIPIENT = "email_recipient";
    private static final String PARAM_KEY__MOBILE_ENABLE = "mobile_enable";
    private static final String PARAM_KEY__PACKAGE = "package";

    public ApiPersonalNotificationSetting() {
        super(API_NAME);
    }

    public ApiRequestCall<PersonalNotificationSettingsVo> setAsGet(String packageName) {
        setApiMethod(Method.GET);

        putParam(PARAM_KEY__PACKAGE, packageName);

        return generateCall(PersonalNotificationSettingsVo.class);
    }

    public ApiRequestCall<BasicResponseVo> setAsSetMobileEnable(
            String packageName, PersonalNotificationSettings settings, boolean mobileEnable) {
        setApiMethod(Method.SET);

        putParam(PARAM_KEY__PACKAGE, packageName);
        // The mobile flag is changed on a new object built from settings, not on settings itself,
        // so this method does not touch the caller's object.
        PersonalNotificationSettings newSettings = new PersonalNotificationSettings(settings);
        newSettings.setMobileEnabled(mobileEnable);
        addParams(newSettings);

        return generateCall(BasicResponseVo.class);
    }

    private void addParams(PersonalNotificationSettings setting) {
        // All three enable flags are sent on every set, so values that should not change must come
        // from the settings passed in.
        putParam(PARAM_KEY__MOBILE_ENABLE, setting.isMobileEnabled());
        putParam(PARAM_KEY__DESKTOP_ENABLE, setting.isDesktopEnabled());
        putParam(PARAM_KEY__EMAIL_ENABLE, setting.isEmailEnabled());

        // Provider and recipient are sent only while email is enabled; with email off, both keys
        // are left out.
        if (setting.isEmailEnabled()) {
            putParam(PARAM_KEY__EMAIL_PROVIDER, setting.getEmailProvider());
            putParam(PARAM_KEY__EMAIL_RECIPIENT, setting.getEmailRecipient());
        }
    }

    /**
     * toString gives the wire name used in the method field.
     */
    private enum Method implements AbstractApiRequest.Method {
        SET(METHOD_NAME_SET),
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
