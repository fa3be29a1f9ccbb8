/*
 * Performs one-time migrations of saved login history into the newer ShareHistoryManager store,
 * keeping a flag for each in a private SharedPreferences file. saveLoginDataToHistory copies one
 * LoginData as a DSM record through LoginDataHelper, and upgradeOldHistory copies each usable
 * record from the older ShareHistoryManager. Each path checks its own flag first and sets it only
 * after writing, so once a migration has finished, later calls return at once. The two flags are
 * independent, so the two migrations can run in either order.
 */
package com.zalvono.sylibx.switchaccount.core.history.helper

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.text.TextUtils
import com.zalvono.sylib.history.HistoryRecord as OldHistoryRecord
import com.zalvono.sylib.history.ShareHistoryManager as OldShareHistoryManager
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.switchaccount.core.history.LoginCommon.SynoService
import com.zalvono.sylibx.switchaccount.core.history.manager.ShareHistoryManager
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord

object HistoryMigrateHelper {

    /**
     * 已遷移過 login data
     */
    private const val ARG_IS_LOGIN_DATA_MIGRATE = "args_is_login_data_migrate"

    /**
     * 已遷移過舊版 history
     */
    private const val ARG_IS_OLD_HISTORY_MIGRATE = "args_is_old_history_migrate"

    /**
     * Both migration flags live in this one preferences file.
     */
    private const val PREF_FILE_NAME = "login_data_migrate_helper"

    /**
     * login data 遷移至 history
     * @param loginData The login data
     * @param context The application context
     */
    fun saveLoginDataToHistory(loginData: LoginData, context: Context) {
        val pref = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE)
        // Once the flag is set, later login data is not written here, even if it is for a
        // different address or account.
        if (isMigrated(context)) {
            return
        }

        // LoginDataHelper returns false for an empty address or account, which leaves the flag
        // unset so a later call with complete data can still migrate.
        if (LoginDataHelper.saveOrUpdateLoginDataToHistory(loginData, SynoService.DSM, context)) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the next isMigrated call already sees true.
            pref.edit().putBoolean(ARG_IS_LOGIN_DATA_MIGRATE, true).apply()
        }
    }

    /**
     * 判斷是否已遷移過 login data
     * @param context The application context
     * @return true 已遷移
     */
    fun isMigrated(context: Context): Boolean {
        return context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE)
                .getBoolean(ARG_IS_LOGIN_DATA_MIGRATE, false)
    }

    /**
     * 升級 share history
     * @param context The application context
     */
    fun upgradeOldHistory(context: Context) {
        val pref = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE)
        // Checking the flag before opening the old manager avoids reading the old store again once
        // the upgrade is done.
        if (pref.getBoolean(ARG_IS_OLD_HISTORY_MIGRATE, false)) {
            return
        }

        // 取得舊 manager 的 history list
        val oldHistoryRecords = getOldShareHistoryManager(context).getAllHistory(true)

        // 存入新 manager 的 history list
        val newShareHistoryManager = getNewShareHistoryManager(context)
        val newHistoryRecords: MutableList<HistoryRecord> = ArrayList()
        // Null records and records with an empty address or account are dropped; for example,
        // three old records with one blank account give two new ones.
        oldHistoryRecords.forEach { historyRecord ->
            if (historyRecord != null && !TextUtils.isEmpty(historyRecord.address) && !TextUtils.isEmpty(historyRecord.account)) {
                newHistoryRecords.add(transformToNewHistoryRecord(historyRecord))
            }
        }
        // This runs even when the list is empty, and the flag is still set afterwards, so an empty
        // old store is never read again.
        newShareHistoryManager.saveAllHistory(newHistoryRecords)

        pref.edit().putBoolean(ARG_IS_OLD_HISTORY_MIGRATE, true).apply()
    }

    private fun getNewShareHistoryManager(context: Context): ShareHistoryManager {
        return ShareHistoryManager.getInstance(context)
    }

    private fun getOldShareHistoryManager(context: Context): OldShareHistoryManager {
        // The old manager is looked up by the app's package name.
        return OldShareHistoryManager.getInstance(context, context.packageName)
    }

    private fun transformToNewHistoryRecord(oldHistoryRecord: OldHistoryRecord): HistoryRecord {
        // Old records carry no service, so each one is tagged DSM and gets null for the last
        // constructor argument.
        return HistoryRecord(oldHistoryRecord.address, oldHistoryRecord.account, oldHistoryRecord.password, oldHistoryRecord.isHttps,
                SynoService.DSM, null)
    }
}
