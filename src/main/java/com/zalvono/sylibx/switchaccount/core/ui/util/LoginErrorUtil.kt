/*
 * Turns a failed login's Throwable into feedback shown on a FragmentActivity. Every public
 * showError overload, and showErrorWithRecord, ends in the overload that takes
 * isWebLoginInvalidPort and dismissListener. That overload sends TLS handshake and peer
 * verification failures to CertificateUtil, OTP WebApi errors to OtpUtil, and everything else to
 * getAlertDialog. getAlertDialog picks a title, a message string or resource, an optional help
 * link and optional edit and cancel buttons from the network state and the exception type, then
 * builds a non-cancelable AlertDialog. buildLearnMoreLink makes the help link clickable, and
 * getUrlAddress lists the candidate addresses for a direct connection failure.
 */
package com.zalvono.sylibx.switchaccount.core.ui.util

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.zalvono.sylib.util.NetworkUtils
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.throwable.BeeNotSupportException
import com.zalvono.sylibx.login.throwable.LoginRevokedException
import com.zalvono.sylibx.login.ui.BaseLoginActivity
import com.zalvono.sylibx.login.ui.util.OtpUtil
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.switchaccount.core.R
import com.zalvono.sylibx.sycertificatemanager.ui.activity.AbstractCertificateManageActivity
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtil
import com.zalvono.sylibx.syhttp3.relay.RelayException
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

object LoginErrorUtil {
    /**
     * Help pages attached as a clickable learn-more line; getAlertDialog picks one per error
     * branch, and a branch that sets none shows plain text.
     */
    private const val LINK_BEE_TUTORIAL = "https://link.vendor.example/nqzb6"
    private const val LINK_QC_TUTORIAL =
        "https://docs.vendor.example/DSM/help/DSM/AdminCenter/connection_quickconnect"
    private const val LINK_EXTERNAL_ACCESS =
        "https://docs.vendor.example/DSM/tutorial/Quick_Start_External_Access"
    private const val LINK_APP_PORT_DSM7 =
        "https://docs.vendor.example/DSM/help/DSM/AdminCenter/system_login_portal_applications"
    private const val LINK_APP_PORT_DSM6 =
        "https://docs.vendor.example/DSM/help/DSM/AdminCenter/application_appportalias"
    private const val LINK_IP_BLOCKED =
        "https://docs.vendor.example/DSM/tutorial/What_should_I_do_if_I_cannot_sign_in_to_my_DSM_account#x_anchor_id5"
    private const val LINK_NO_AUTHORIZATION =
        "https://docs.vendor.example/DSM/tutorial/What_should_I_do_if_I_cannot_sign_in_to_my_DSM_account#x_anchor_id10"

    /**
     * @param canEdit                Whether user is able to edit the url in UI.
     * @param loginActivityClass        Intent will navigate to this Activity after error dialog
     */
    @Deprecated("Use LoginErrorUtil.showError instead")
    fun showErrorWithRecord(
        fragmentActivity: FragmentActivity,
        throwable: Throwable,
        canEdit: Boolean,
        certificateCallBack: AbstractCertificateUtil.CallBack?,
        loginData: LoginData?,
        certificateManageActivityClass: Class<out AbstractCertificateManageActivity>,
        loginActivityClass: Class<out BaseLoginActivity>,
    ) {
        // isUsingQC comes from the host of the saved base URL, not from the caller. Because
        // isWebLoginInvalidPort is false, an invalid app portal port links to LINK_APP_PORT_DSM6.
        showError(
            fragmentActivity = fragmentActivity,
            throwable = throwable,
            isUsingQC = RelayUtil.isQuickConnectId(loginData?.baseUrl?.host),
            isWebLoginInvalidPort = false,
            canEdit = canEdit,
            certificateCallBack = certificateCallBack,
            loginData = loginData,
            certificateManageActivityClass = certificateManageActivityClass,
            loginActivityClass = loginActivityClass
        )
    }

    fun showError(
        fragmentActivity: FragmentActivity,
        e: Throwable,
        isUsingQC: Boolean,
        canEdit: Boolean,
        certificateManageActivityClass: Class<out AbstractCertificateManageActivity>,
        loginActivityClass: Class<out BaseLoginActivity>,
    ) {
        // With loginData null, certificate handling gets a null address. A non-QC connection
        // failure then cannot list addresses and falls back to the generic connectivity text. The
        // edit navigation also receives null login data.
        showError(
            fragmentActivity = fragmentActivity,
            throwable = e,
            isUsingQC = isUsingQC,
            isWebLoginInvalidPort = false,
            canEdit = canEdit,
            certificateCallBack = null,
            loginData = null,
            certificateManageActivityClass = certificateManageActivityClass,
            loginActivityClass = loginActivityClass
        )
    }

    /**
     * The form the switch-login screens call: isAllowAddNewIP is isWebLoginInvalidPort, and a
     * recommended (saved) record can be edited in the login form.
     */
    @Suppress("UNCHECKED_CAST")
    fun showError(
        activity: FragmentActivity,
        exception: Throwable,
        isQuickConnect: Boolean,
        isAllowAddNewIP: Boolean,
        isRecommendRecord: Boolean,
        callBack: AbstractCertificateUtil.CallBack?,
        loginData: LoginData?,
        certificateManageActivityClass: Class<*>?,
        loginActivityClass: Class<*>?,
    ) = showError(
        activity, exception, isQuickConnect, isAllowAddNewIP, isRecommendRecord, callBack, loginData,
        certificateManageActivityClass as Class<out AbstractCertificateManageActivity>,
        loginActivityClass as Class<out BaseLoginActivity>,
    )

    /**
     * @param isUsingQC              Whether use QC to login.
     * @param isWebLoginInvalidPort  Whether use the app port invalid error code for web login.
     * @param canEdit                Whether user is able to edit the url in UI.
     * @param loginActivityClass        Intent will navigate to this Activity after error dialog
     */
    fun showError(
        fragmentActivity: FragmentActivity,
        throwable: Throwable,
        isUsingQC: Boolean,
        isWebLoginInvalidPort: Boolean,
        canEdit: Boolean,
        certificateCallBack: AbstractCertificateUtil.CallBack?,
        loginData: LoginData?,
        certificateManageActivityClass: Class<out AbstractCertificateManageActivity>,
        loginActivityClass: Class<out BaseLoginActivity>,
        dismissListener: DialogInterface.OnDismissListener? = null,
    ) {
        // Don't show the dialog when the activity is already finishing
        if (fragmentActivity.isFinishing) return

        // The order of the branches matters. Certificate and OTP failures go to their own flows,
        // which never receive dismissListener, so only the generic dialog reports its dismissal to
        // the caller.
        when {
            throwable is SSLHandshakeException ||
                throwable is SSLPeerUnverifiedException -> {
                handleCertificateException(
                    fragmentActivity = fragmentActivity,
                    throwable = throwable,
                    certificateCallBack = certificateCallBack,
                    certificateManageActivityClass = certificateManageActivityClass,
                    loginData = loginData
                )
            }
            // getAlertDialog throws IllegalStateException for the OTP_REQUIRE, OTP_INVALID and
            // OTP_ENFORCED0 codes, so those codes must be caught by this branch first.
            throwable is WebApiException && throwable.webApiErrorCode.isOtpError() -> {
                OtpUtil.handleOtpError(
                    fragmentActivity,
                    throwable,
                    true
                )
            }
            else -> {
                // A new dialog is built for each error and shown at once; its buttons and its
                // dismissal are handled inside the dialog.
                getAlertDialog(
                    activity = fragmentActivity,
                    throwable = throwable,
                    isUsingQC = isUsingQC,
                    isWebLoginInvalidPort = isWebLoginInvalidPort,
                    canEdit = canEdit,
                    loginData = loginData,
                    loginActivityClass = loginActivityClass,
                    dismissListener = dismissListener
                ).show()
            }
        }
    }

    /**
     * These socket and name-resolution failures mean the server was not reached. The dialog then
     * points to QC help or to external-access help instead of reporting a login problem.
     */
    private fun shouldRedirectToPerformExternalAccess(throwable: Throwable): Boolean {
        return throwable is ConnectException ||
            throwable is SocketTimeoutException ||
            throwable is SocketException ||
            throwable is UnknownHostException ||
            throwable is RelayException
    }

    private fun handleCertificateException(
        fragmentActivity: FragmentActivity,
        throwable: Throwable,
        certificateCallBack: AbstractCertificateUtil.CallBack?,
        certificateManageActivityClass: Class<out AbstractCertificateManageActivity>,
        loginData: LoginData?,
    ) {
        // Passes the address as the user typed it, or null when loginData is absent, together with
        // the callback and the certificate screen class that the caller supplied.
        CertificateUtil.handleCertificateError(
            loginData?.userInputAddress,
            throwable,
            fragmentActivity,
            certificateCallBack,
            certificateManageActivityClass
        )
    }

    /**
     * Each branch below only changes these local settings, and the builder at the end reads them.
     * A new case must either set messageId or return a message, and may also set the title, the
     * link and the button fields. By default there is no title, the generic connectivity text and
     * an OK button with no listener.
     */
    private fun getAlertDialog(
        activity: Activity,
        throwable: Throwable,
        isUsingQC: Boolean,
        isWebLoginInvalidPort: Boolean,
        canEdit: Boolean,
        loginData: LoginData?,
        loginActivityClass: Class<out BaseLoginActivity>,
        dismissListener: DialogInterface.OnDismissListener? = null
    ): AlertDialog {
        var title: Int? = null
        var message: String? = null
        var messageId: Int = R.string.error_verify_connectivity
        var positiveBind: Int = R.string.str_ok
        var learnMoreLink: String? = null
        var positiveBindListener: DialogInterface.OnClickListener? = null
        var showNegativeButton = false
        // Lazy, so the listener is created only when a branch that uses it runs: invalid
        // credentials or a revoked session, each with canEdit. Pressing the button opens
        // loginActivityClass with the current loginData.
        val navigateToLoginListener by lazy {
            DialogInterface.OnClickListener { _, _ ->
                ActivityUtil.navigateToLoginActivity(
                    activity,
                    loginData,
                    loginActivityClass,
                )
            }
        }

        // If no internet connection, just show not connected.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            // Being offline overrides the exception entirely: no custom message, no link and no
            // extra buttons.
            title = R.string.error_nas_unreachable
            messageId = R.string.error_verify_mobile_nas_connectivity
        } else {
            // The value of this when becomes the literal message, and a branch that returns null
            // falls back to messageId. Branch order settles overlaps. The Bee check runs before
            // the WebApiException branch. The RelayException branch runs before
            // shouldRedirectToPerformExternalAccess, which also accepts RelayException, so relay
            // errors always get an errno-specific text.
            message = when {
                isBeeNotSupport(throwable) -> {
                    title = R.string.error_login_not_supported
                    messageId = R.string.error_login_requires_beestation_app
                    learnMoreLink = LINK_BEE_TUTORIAL
                    null
                }
                throwable is RelayException -> {
                    title = R.string.error_nas_unreachable
                    learnMoreLink = LINK_QC_TUTORIAL

                    // errno picks the message. Values 4 and 19 are explained below, 30 and 31 have
                    // their own strings, and any other errno gets the general QC-verify text.
                    messageId = when (throwable.errno) {
                        4 -> {
                            // Invalid QuickConnect ID!
                            R.string.error_verify_quickconnect_id
                        }
                        19 -> {
                            // Errors from our Relay Server
                            R.string.error_quickconnect_relay_service
                        }
                        30 -> {
                            R.string.error_quickconnect_banned_by_realname
                        }
                        31 -> {
                            R.string.error_quickconnect_cn_old_version
                        }
                        else -> {
                            R.string.error_verify_nas_quickconnect
                        }
                    }
                    null
                }
                shouldRedirectToPerformExternalAccess(throwable) -> {
                    title = R.string.error_nas_unreachable
                    // A QC login gets the same text as an unlisted relay errno. A direct login
                    // instead names the addresses that were tried.
                    if (isUsingQC) {
                        messageId = R.string.error_verify_nas_quickconnect
                        learnMoreLink = LINK_QC_TUTORIAL
                        null
                    } else {
                        learnMoreLink = LINK_EXTERNAL_ACCESS
                        // With loginData null this branch yields null, so the default connectivity
                        // text is shown, still with the external-access link.
                        loginData?.let {
                            activity.getString(
                                R.string.error_connect_fail_with_address,
                                getUrlAddress(activity, it),
                            )
                        }
                    }
                }
                throwable is WebApiException -> {
                    title = R.string.error_login_failed
                    when (throwable.webApiErrorCode) {
                        // Webapi-related errors
                        // One-time password errors
                        WebApiErrorCode.WEBAPI_AUTH_ERR_OTP_REQUIRE,
                        WebApiErrorCode.WEBAPI_AUTH_ERR_OTP_INVALID,
                        WebApiErrorCode.WEBAPI_AUTH_ERR_OTP_ENFORCED0 -> {
                            // getAlertDialog is called only from showError, which sends isOtpError
                            // codes to OtpUtil. These codes throw here instead of producing a
                            // dialog.
                            throw IllegalStateException("Should not reach here")
                        }

                        // Invalid login information
                        WebApiErrorCode.WEBAPI_AUTH_ERR_INVALID -> {
                            messageId = R.string.error_invalid_account_password
                            // When the address can be edited, the positive button becomes an edit
                            // action that opens the login screen. The Cancel button, which has no
                            // listener, just closes the dialog.
                            if (canEdit) {
                                positiveBind = R.string.str_edit_connection
                                positiveBindListener = navigateToLoginListener
                                showNegativeButton = true
                            }
                            null
                        }

                        // Your account has been deactivated
                        WebApiErrorCode.WEBAPI_AUTH_ERR_DISABLED -> {
                            messageId = R.string.error_account_deactivated
                            null
                        }

                        // No authorization
                        WebApiErrorCode.WEBAPI_AUTH_ERR_PRIVILEGE -> {
                            learnMoreLink = LINK_NO_AUTHORIZATION
                            messageId = R.string.error_no_authorization
                            null
                        }

                        // Invalid app portal port
                        WebApiErrorCode.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID -> {
                            messageId = R.string.error_port_invalid_or_in_use
                            // isWebLoginInvalidPort selects which of the two app-portal help pages
                            // is linked.
                            learnMoreLink = if (isWebLoginInvalidPort) {
                                LINK_APP_PORT_DSM7
                            } else {
                                LINK_APP_PORT_DSM6
                            }
                            null
                        }

                        // Max failed attempts
                        WebApiErrorCode.WEBAPI_AUTH_ERR_MAX_TRIES -> {
                            messageId = R.string.error_max_failed_attempts
                            learnMoreLink = LINK_IP_BLOCKED
                            null
                        }

                        // LDAP related errors
                        WebApiErrorCode.WEBAPI_LDAP_ERR_PWD_EXPIRED_CANT_CHANGE -> {
                            messageId = R.string.error_password_expired_contact_admin
                            null
                        }
                        WebApiErrorCode.WEBAPI_LDAP_ERR_PWD_EXPIRED -> {
                            messageId = R.string.error_password_expired
                            null
                        }
                        WebApiErrorCode.WEBAPI_LDAP_ERR_PWD_MUST_CHANGE -> {
                            messageId = R.string.error_password_reset_or_first_time_login
                            null
                        }
                        WebApiErrorCode.WEBAPI_LDAP_ERR_ACCOUNT_LOCKED -> {
                            messageId = R.string.error_account_locked
                            null
                        }

                        else -> {
                            // Any other WebApi code uses the exception's own message for this
                            // activity. If that message is null, the generic connectivity resource
                            // is shown.
                            throwable.getMessage(activity)
                        }
                    }
                }
                // Unlike invalid credentials, the positive button keeps its OK label, but with
                // canEdit it still navigates to the login screen.
                throwable is LoginRevokedException -> {
                    messageId = R.string.error__login__session_timeout__action
                    if (canEdit) {
                        positiveBindListener = navigateToLoginListener
                        showNegativeButton = true
                    }
                    null
                }
                else -> {
                    null
                }
            }
        }

        // The title is optional. A link switches the message from plain text to the spanned text
        // that buildLearnMoreLink returns.
        return AlertDialog.Builder(activity).apply {
            title?.let { setTitle(it) }

            if (learnMoreLink != null) {
                setMessage(
                    buildLearnMoreLink(
                        activity,
                        message ?: activity.getString(messageId),
                        learnMoreLink!!,
                    ),
                )
            } else {
                setMessage(message ?: activity.getString(messageId))
            }
            // Back presses and taps outside the dialog cannot close it; only a button does, and
            // dismissListener then runs.
            setCancelable(false)

            // With a null listener, the positive button only dismisses the dialog.
            setPositiveButton(positiveBind, positiveBindListener)
            if (showNegativeButton) {
                setNegativeButton(
                    R.string.str_cancel,
                    null,
                )
            }
            setOnDismissListener(dismissListener)
        }.create().apply {
            // The message TextView exists only once the dialog is shown, so the movement method is
            // set in the show listener. Without it the URLSpan is drawn but does not respond to
            // taps.
            learnMoreLink?.let {
                setOnShowListener {
                    (findViewById<View>(android.R.id.message) as? TextView)?.movementMethod =
                        LinkMovementMethod.getInstance()
                }
            }
        }
    }

    /**
     * Appends the localized learn-more text on its own line. The whole appended part, including
     * its leading newline, is one URLSpan. Example: a 20-character message plus a 10-character
     * label gives an 11-character linkText, which is spanned over 0..11 and sits at 20..31 after
     * the append.
     */
    private fun buildLearnMoreLink(
        activity: Activity,
        message: String,
        learnMoreLink: String,
    ): SpannableStringBuilder {
        val linkText = "\n" + activity.getString(R.string.str_learn_more)
        val learnString = SpannableString(linkText).apply {
            setSpan(URLSpan(learnMoreLink), 0, linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return SpannableStringBuilder(message).append(learnString)
    }

    /**
     * A server error code and a dedicated exception type both lead to the same not-supported
     * dialog.
     */
    private fun isBeeNotSupport(throwable: Throwable): Boolean {
        return (throwable is WebApiException &&
            throwable.webApiErrorCode == WebApiErrorCode.WEBAPI_ERR_BEE_OS_NOT_SUPPORT) ||
            throwable is BeeNotSupportException
    }

    private fun getUrlAddress(context: Context, loginData: LoginData): String {
        // Joins the URLs that SynoLoginUtil derives from the typed address and the isHttps flag as
        // host:port followed by the raw path. The comma resource goes between entries but not
        // after the last. Example: a:5000 and b:5001 with empty paths and ", " as the delimiter
        // give "a:5000, b:5001"; an empty list gives "".
        val urlList = SynoLoginUtil.getPossibleUrlList(
            context,
            loginData.userInputAddress,
            loginData.isHttps,
        )

        var urlStrings = ""
        val delimiter = context.getString(R.string.comma)
        urlList.forEachIndexed { index, url ->
            urlStrings += if (index != urlList.size - 1) {
                url.host + ":" + url.port + url.path + delimiter
            } else {
                url.host + ":" + url.port + url.path
            }
        }

        return urlStrings
    }
}
