/*
 * Produces login-specific messages. The general interpretation treats JSON parse failures and
 * unmapped exceptions as network unavailability. The short and long forms for NotLoginException
 * each test the exception's status flags in a fixed order and use the first that holds. The
 * relogin flag, fixed at construction, chooses between password-only and account-and-password
 * wording for authentication failures; in the long form it also chooses between session-timeout
 * and no-privilege wording. The long form falls back to this class's interpreteException for
 * anything it does not recognise.
 */
package com.zalvono.sylibx.syapi.webapi.net.exceptions.interpreters;

import android.content.Context;

import com.google.gson.JsonSyntaxException;
import com.zalvono.string.R;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.NotLoginException;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.WebApiErrorException;

public class BaseLoginExceptionInterpreter extends BaseGeneralExceptionInterpreter implements
        LoginExceptionInterpreter {

    /**
     * Chooses the relogin wording in both NotLoginException interpreters and never changes after
     * construction.
     */
    private boolean mIsRelogin;
    private String mPackageName;

    protected BaseLoginExceptionInterpreter(Context context, boolean isRelogin) {
        this(context, null, isRelogin);
    }

    /**
     * A resource id of 0 means no package name, so the string constructor receives null instead of
     * the id 0 being looked up as a resource.
     */
    protected BaseLoginExceptionInterpreter(Context context, int packageNameId, boolean isRelogin) {
        this(context, packageNameId != 0 ? context.getString(packageNameId) : null, isRelogin);
    }

    protected BaseLoginExceptionInterpreter(Context context, String packageName, boolean isRelogin) {
        super(context);
        mIsRelogin = isRelogin;
        mPackageName = packageName;
    }

    /**
     * Factories for the two wording modes. Both go through the int constructor, so a packageNameId
     * of 0 gives a null package name.
     */
    public static BaseLoginExceptionInterpreter generateInstanceForLogin(Context context, int packageNameId) {
        return new BaseLoginExceptionInterpreter(context, packageNameId, false);
    }

    public static BaseLoginExceptionInterpreter generateInstanceForReLogin(Context context, int packageNameId) {
        return new BaseLoginExceptionInterpreter(context, packageNameId, true);
    }

    /**
     * Replaces the parent logic entirely. A WorkException is not unwrapped here as it is in the
     * parent; it goes to the table lookup like any other class.
     */
    @Override
    public String interpreteException(Exception exception) {
        Context context = getContext();
        if (exception instanceof WebApiErrorException) {
            return ((WebApiErrorException) exception).getErrorMessage();
        }

        // Malformed JSON in a response is reported as the network-unavailable message rather than
        // a generic error.
        if (exception instanceof JsonSyntaxException) {
            return context.getString(R.string.error_network_not_available);
        }

        // The fallback here is network-unavailable, not the parent's connection-failed string. An
        // unmapped exception such as IllegalStateException is therefore logged and shown as a
        // network problem.
        return context.getString(getResIdForConnectionException(exception, R.string.error_network_not_available));
    }

    @Override
    public String interpreteNotLoginExceptionForShort(NotLoginException notLoginException) {
        // A null argument yields the empty string, never null.
        String errMessage = "";

        if (notLoginException == null) {
            return errMessage;
        }

        Context context = getContext();

        // Branch order sets priority. For an exception reporting both auth failure and OTP
        // required, the wrong-password text wins because isAuthFail is tested first.
        if (notLoginException.isQuickConnectFailed()) {
            errMessage = context.getString(R.string.error_network_unavailable);
        } else if (notLoginException.isCertificateDiffer()) {
            errMessage = context.getString(R.string.error_certificate_is_replaced);
        } else if (notLoginException.isAuthFail()) {
            if (mIsRelogin) {
                errMessage = context.getString(R.string.error__login__wrong_password);
            } else {
                errMessage = context.getString(R.string.error__login__wrong_account_password);
            }
        } else if (notLoginException.isNoPermissionError()) {
            errMessage = context.getString(R.string.error__login__session_timeout);
        } else if (notLoginException.isOtpRequire()) {
            errMessage = context.getString(R.string.error__login__otp_required);
        } else if (notLoginException.isOtpInvalid()) {
            errMessage = context.getString(R.string.error__login__otp_incorrect);
        } else if (notLoginException.isInvalidPortalPort()) {
            errMessage = context.getString(R.string.error__login__auth_port_invalid);
        } else if (notLoginException.isOtpForced()) {
            errMessage = context.getString(R.string.error__login__otp_enforced);
        } else if (notLoginException.isMaxTries()) {
            errMessage = context.getString(R.string.error__login__max_tries);
        } else if (notLoginException.isPwdExpiredCantChange()) {
            errMessage = context.getString(R.string.status_error_pwd_expired);
        } else if (notLoginException.isPwdExpired()) {
            errMessage = context.getString(R.string.status_error_pwd_expired);
        } else if (notLoginException.isPwdMustChange()) {
            errMessage = context.getString(R.string.status_error_pwd_must_change);
        } else if (notLoginException.isAccLocked()) {
            errMessage = context.getString(R.string.status_error_account_locked);
        } else {
            // Flags not tested in the short form, such as relay states or a disabled account, all
            // get the generic error string.
            errMessage = context.getString(R.string.error);
        }

        return errMessage;
    }

    @Override
    public String interpreteNotLoginExceptionForLong(NotLoginException notLoginException) {
        String errMessage = "";

        if (notLoginException == null) {
            return errMessage;
        }

        Context context = this.getContext();

        // The long form tests the relay and QuickConnect flags first and also covers a disabled
        // account. It therefore resolves more cases than the short form before its fallback.
        if (notLoginException.isRelayTunnelDisabled()) {
            errMessage = context.getString(R.string.error_tunnel_disabled);
        } else if (notLoginException.isQuickConnectIdNotFound() || notLoginException.isQuickConnectNoServerInfo()) {
            errMessage = context.getString(R.string.error_quick_connect_not_enabled);
        } else if (notLoginException.isCertificateDiffer()) {
            // Uses the certificate-manager module's SSL error string, not the replaced-certificate
            // text used in the short form.
            errMessage = context.getString(com.zalvono.sylibx.sycertificatemanager.core.R.string.str_connection_ssl_error);
        } else if (notLoginException.isAuthFail()) {
            if (mIsRelogin) {
                errMessage = context.getString(R.string.error__login__wrong_password__action);
            } else {
                errMessage = context.getString(R.string.error__login__wrong_account_password__action);
            }
        } else if (notLoginException.isNoPermissionError()) {
            // Unlike the short form, this case depends on the relogin flag: session timeout when
            // relogging in, missing privilege otherwise.
            if (mIsRelogin) {
                errMessage = context.getString(R.string.error__login__session_timeout__action);
            } else {
                errMessage = context.getString(R.string.error__login__no_privilege__action);
            }
        } else if (notLoginException.isAuthDisabled()) {
            errMessage = context.getString(R.string.error_account_disabled);
        } else if (notLoginException.isOtpRequire()) {
            errMessage = context.getString(R.string.error__login__otp_required__action);
        } else if (notLoginException.isOtpInvalid()) {
            errMessage = context.getString(R.string.error__login__otp_incorrect__action);
        } else if (notLoginException.isInvalidPortalPort()) {
            errMessage = context.getString(R.string.error_login_port_invalid);
        } else if (notLoginException.isOtpForced()) {
            errMessage = context.getString(R.string.error__login__otp_enforced__action);
        } else if (notLoginException.isMaxTries()) {
            errMessage = context.getString(R.string.error__login__max_tries__action);
        } else if (notLoginException.isPwdExpiredCantChange()) {
            errMessage = context.getString(R.string.error_pwd_expired);
        } else if (notLoginException.isPwdExpired()) {
            errMessage = context.getString(R.string.error_pwd_expired);
        } else if (notLoginException.isPwdMustChange()) {
            errMessage = context.getString(R.string.error_pwd_must_change);
        } else if (notLoginException.isAccLocked()) {
            errMessage = context.getString(R.string.error_account_locked);
        } else if (notLoginException.isRelayOthers()) {
            // Relay failures other than a disabled tunnel reuse the tunnel-disabled message.
            errMessage = context.getString(R.string.error_tunnel_disabled);
        } else {
            // NotLoginException is a WebApiErrorException, so this fallback returns the
            // server-supplied error message through the first check in interpreteException.
            errMessage = interpreteException(notLoginException);
        }

        return errMessage;
    }

}
