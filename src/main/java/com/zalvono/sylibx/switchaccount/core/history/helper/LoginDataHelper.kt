/*
 * Links login data to the shared history and checks whether a remembered connection can still be
 * used. saveOrUpdateLoginDataToHistory wraps LoginData in a HistoryRecord tagged with a service
 * and hands it to ShareHistoryManager. isConnectionInfoValid needs both a cookie from
 * CookieManager and a history record for the same connection. checkCurrentLoginData runs that
 * check for the current activity. When it fails, it shows a dialog that cannot be cancelled; its
 * OK button runs the caller's logout callback and then opens the given login portal activity
 * class.
 */
package com.zalvono.sylibx.switchaccount.core.history.helper

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import com.zalvono.sylibx.login.model.ConnectionInfoProvider
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.switchaccount.core.R
import com.zalvono.sylibx.switchaccount.core.history.LoginCommon
import com.zalvono.sylibx.switchaccount.core.history.manager.ShareHistoryManager
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.manager.CookieManager
import com.zalvono.sylibx.switchaccount.core.ui.activity.AbstractSwitchLoginPortalActivity
import com.zalvono.sylibx.switchaccount.core.ui.util.ActivityUtil

object LoginDataHelper {

    /**
     * 增加或更新 HistoryRecord
     * @param loginData
     * @param service The corresponding Synology service for this history record (DSM ex QC ex...)
     * @param context The application context
     */
    fun saveOrUpdateLoginDataToHistory(
            loginData: LoginData,
            service: LoginCommon.SynoService,
            context: Context,
    ): Boolean {
        // Without an address and an account no record is written, and false is returned;
        // HistoryMigrateHelper uses this result to decide whether to set its migration flag.
        if (TextUtils.isEmpty(loginData.userInputAddress)
                || TextUtils.isEmpty(loginData.account)) {
            return false
        }

        val newHistory = HistoryRecord(loginData, service)
        val historyManager = ShareHistoryManager.getInstance(context)
        historyManager.saveHistory(newHistory)
        // True means only that saveHistory was reached; whatever the storage does with the record
        // is not reported back.
        return true
    }

    /**
     * 檢查 connection info 是否在目前所有 cookies & history share manager data list 中都存在
     * - 如果只要有一個沒有，就彈出登出提示
     * - 登出後，跳轉到 login portal activity
     * - param [logoutCallBack] 登出時的 callback
     */
    fun checkCurrentLoginData(
            loginData: LoginData,
            currentActivity: Activity,
            loginPortalActivity: Class<out AbstractSwitchLoginPortalActivity>,
            logoutCallBack: () -> Unit,
    ) {
        // The managers are looked up with the application context rather than the activity, since
        // the singletons may be created on this call.
        val applicationContext = currentActivity.applicationContext
        // When the connection is still valid nothing happens and no result is returned to the
        // caller.
        if (!isConnectionInfoValid(loginData, applicationContext)) {
            showCurrentIsLogoutAlertDialog(currentActivity, logoutCallBack, loginPortalActivity)
        }
    }

    /**
     * 判斷此 connection info 是否為合法，是則可以直接登入，否則須重新登入
     * - 是否可以直接登入，取決於目前是否都有 cookie & history record
     */
    fun isConnectionInfoValid(connectionInfoProvider: ConnectionInfoProvider, context: Context): Boolean {
        val cookieManager = CookieManager.getInstance(context)
        val historyManager = ShareHistoryManager.getInstance(context)
        // Both parts must exist; a cookie left over after its history record was deleted still
        // counts as invalid and forces a new login.
        return (cookieManager.getCookieData(connectionInfoProvider) != null
                && historyManager.getHistory(connectionInfoProvider) != null)
    }

    /**
     * 彈出登出提示訊息
     * - 登出後，跳轉到 login portal activity
     */
    private fun showCurrentIsLogoutAlertDialog(
            currentActivity: Activity,
            logoutCallBack: () -> Unit,
            loginPortalActivity: Class<out AbstractSwitchLoginPortalActivity>,
    ) {
        val message = currentActivity.getString(R.string.str_current_account_is_removed)
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so the
        // user can only leave through the OK handler.
        AlertDialog.Builder(currentActivity)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.str_ok) { _, _ ->
                    logoutCallBack()
                    // The logout callback runs before navigation, so the caller's logout work is
                    // done before the login portal opens.
                    ActivityUtil.navigateWhenLogout(currentActivity, loginPortalActivity)
                }
                .setCancelable(false).show()
    }
}
