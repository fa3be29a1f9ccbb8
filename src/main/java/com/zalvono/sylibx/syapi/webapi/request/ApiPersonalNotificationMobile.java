/*
 * Builds push-notification pairing calls. Pair, stat, update, pull and unpair each set their
 * method and add the package name and target id from an SnsPairInstance; pair and update also add
 * device details from SnsDeviceInfo. Pair, stat and unpair install a version computer keyed on the
 * server's maximum version. Update and pull keep whatever computer is already on this instance:
 * the one installed at construction, or the one left by an earlier setAs call.
 */
package com.zalvono.sylibx.syapi.webapi.request;

import com.zalvono.sylibx.syapi.sns.SnsDeviceInfo;
import com.zalvono.sylibx.syapi.sns.SnsPairInstance;
import com.zalvono.sylibx.syapi.webapi.net.Api;
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylibx.syapi.webapi.vos.response.PersonalNotificationMobilePairVo;
import com.zalvono.sylibx.syapi.webapi.vos.response.PersonalNotificationMobileStatVo;

public class ApiPersonalNotificationMobile extends ApiRequest {
    public static final String API_NAME = "SYNO.Personal.Notification.Mobile";

    private static final String METHOD_NAME_PAIR = "pair";
    private static final String METHOD_NAME_PULL = "pull";
    private static final String METHOD_NAME_STAT = "stat";
    private static final String METHOD_NAME_UPDATE = "update";
    private static final String METHOD_NAME_UNPAIR = "unpair";

    private static final String PARAM_KEY__PACKAGE = "package";
    private static final String PARAM_KEY__TARGET_ID = "target_id";
    private static final String PARAM_KEY__APP_VERSION = "app_version";
    private static final String PARAM_KEY__NAME = "name";
    private static final String PARAM_KEY__OS_VERSION = "os_version";
    private static final String PARAM_KEY__MULTI_USER = "allow_multiuser";
    private static final String PARAM_KEY__SNS_EVENT_CATEGORY = "sns_event_category";

    public ApiPersonalNotificationMobile() {
        super(API_NAME);
    }

    public ApiRequestCall<PersonalNotificationMobilePairVo> setAsPair(SnsPairInstance instance,
                                                                      SnsDeviceInfo deviceInfo,
                                                                      boolean isAllowMultiUser,
                                                                      String eventCategory) {
        setApiMethod(Method.PAIR);
        setVersionComputer(new VersionComputer() {
            @Override
            public int computeVersion(Api api) {
                // Caps at 3: a server maximum of 5 gives 3, a maximum of 2 gives 2, and a maximum
                // of 1 gives 1.
                if (api.getMaxVersion() >= 3) {
                    return 3;
                }

                if (api.getMaxVersion() >= 2) {
                    return 2;
                }

                return 1;
            }
        });
        addParamsForPairInstance(instance);
        addParamsForPairClient(deviceInfo);

        if (isAllowMultiUser) {
            addParamsForMultiUser();
        }

        // The event category is sent only when it differs from the package name; eventCategory
        // must be non-null because equals is called on it.
        if (!eventCategory.equals(instance.getPackageName())) {
            putParam(PARAM_KEY__SNS_EVENT_CATEGORY, eventCategory);
        }

        return generateCall(PersonalNotificationMobilePairVo.class);
    }

    public ApiRequestCall<PersonalNotificationMobileStatVo> setAsStat(SnsPairInstance instance) {
        setApiMethod(Method.STAT);
        setVersionComputer(new VersionComputer() {
            @Override
            public int computeVersion(Api api) {
                // Stat caps at version 2: a maximum of 4 yields 2, and a maximum of 1 yields 1.
                if (api.getMaxVersion() >= 2) {
                    return 2;
                }

                return 1;
            }
        });
        addParamsForPairInstance(instance);

        return generateCall(PersonalNotificationMobileStatVo.class);
    }

    public ApiRequestCall<BasicResponseVo> setAsUpdate(SnsPairInstance instance, SnsDeviceInfo deviceInfo) {
        // No version computer is set here, so the one left by an earlier setAs call on this
        // object, or the one from construction, decides the version.
        setApiMethod(Method.UPDATE);
        addParamsForPairInstance(instance);
        addParamsForPairClient(deviceInfo);

        return generateCall(BasicResponseVo.class);
    }

    public ApiRequestCall<BasicResponseVo> setAsPull(SnsPairInstance instance) {
        // Like update, pull keeps the current version computer.
        setApiMethod(Method.PULL);
        addParamsForPairInstance(instance);

        return generateCall(BasicResponseVo.class);
    }

    public ApiRequestCall<BasicResponseVo> setAsUnPair(SnsPairInstance instance, boolean isAllowMultiUser) {
        setApiMethod(Method.UNPAIR);
        setVersionComputer(new VersionComputer() {
            @Override
            public int computeVersion(Api api) {
                // Unpair uses the same two-step cap as stat.
                if (api.getMaxVersion() >= 2) {
                    return 2;
                }

                return 1;
            }
        });
        addParamsForPairInstance(instance);

        // allow_multiuser is only ever sent as true; passing false omits the key rather than
        // sending false.
        if (isAllowMultiUser) {
            addParamsForMultiUser();
        }

        return generateCall(BasicResponseVo.class);
    }

    /**
     * Called by all five methods, so every call carries package and target_id.
     */
    private void addParamsForPairInstance(SnsPairInstance instance) {
        putParam(PARAM_KEY__PACKAGE, instance.getPackageName());
        putParam(PARAM_KEY__TARGET_ID, instance.getTargetId());
    }

    /**
     * Used by pair and update only; sends the device's name, app version and OS version.
     */
    private void addParamsForPairClient(SnsDeviceInfo deviceInfo) {
        putParam(PARAM_KEY__NAME, deviceInfo.getName());
        putParam(PARAM_KEY__APP_VERSION, deviceInfo.getAppVersion());
        putParam(PARAM_KEY__OS_VERSION, deviceInfo.getOsVersion());
    }

    private void addParamsForMultiUser() {
        putParam(PARAM_KEY__MULTI_USER, true);
    }

    /**
     * toString gives the wire name written into the method field.
     */
    private enum Method implements AbstractApiRequest.Method {
        PAIR(METHOD_NAME_PAIR),
        PULL(METHOD_NAME_PULL),
        STAT(METHOD_NAME_STAT),
        UPDATE(METHOD_NAME_UPDATE),
        UNPAIR(METHOD_NAME_UNPAIR);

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
