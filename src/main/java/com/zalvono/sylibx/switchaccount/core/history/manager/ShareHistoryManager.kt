/*
 * A process-wide front for DistributeSyncStorage that reads and writes shared login history,
 * adding null checks, a cookie-aware recommendation and a containment test. Writes and
 * getAllHistory are synchronized on the singleton and pass straight through to storage. The
 * getHistory overloads and queryHistoryFromSynoApps are not synchronized. recommendHistory ranks
 * records with the help of CookieManager. containHistory checks address and account before
 * searching a fresh copy of all history.
 */
package com.zalvono.sylibx.switchaccount.core.history.manager

import android.content.Context
import android.text.TextUtils
import com.zalvono.sylibx.login.model.ConnectionInfoProvider
import com.zalvono.sylibx.switchaccount.core.history.DistributeSyncStorage
import com.zalvono.sylibx.switchaccount.core.history.interfaces.HistoryQueryListener
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.manager.CookieManager

class ShareHistoryManager private constructor(context: Context) {

    private val mCookieManager: CookieManager
    private val mDistributeSyncStorage: DistributeSyncStorage

    /**
     * 查詢所有 SynoApp 內的 History.
     */
    fun queryHistoryFromSynoApps(listener: HistoryQueryListener) {
        // Results arrive through the listener rather than as a return value.
        mDistributeSyncStorage.queryHistoryFromSynoApps(listener)
    }

    @Synchronized
    fun getAllHistory(): List<HistoryRecord> {
        return mDistributeSyncStorage.getAllHistory()
    }

    @Synchronized
    fun saveHistory(record: HistoryRecord?) {
        if (record != null) {
            mDistributeSyncStorage.saveHistory(record)
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    @Synchronized
    fun saveAllHistory(records: List<HistoryRecord>?) {
        if (records != null) {
            mDistributeSyncStorage.saveAllHistory(records)
        }
    }

    @Synchronized
    fun deleteHistory(record: HistoryRecord?) {
        if (record != null) {
            mDistributeSyncStorage.deleteHistory(record)
        }
    }

    /**
     * Priority is the first record with a cookie, then the first with a password or noise, then
     * the first record; for example, [A with nothing, B with a password, C with a cookie] gives C.
     */
    val recommendHistory: HistoryRecord?
        get() {
            val allHistoryList = getAllHistory()
            if (allHistoryList.isEmpty()) {
                return null
            }
            val firstHistoryRecord = allHistoryList[0]
            for (historyRecord in allHistoryList) {
                // Each record is looked up in CookieManager in list order, so the earliest record
                // with a cookie wins.
                if (mCookieManager.getCookieData(historyRecord) != null) {
                    return historyRecord
                }
            }
            for (historyRecord in allHistoryList) {
                if (historyRecord.password != null || historyRecord.noise != null) {
                    return historyRecord
                }
            }
            return firstHistoryRecord
        }

    fun getHistory(connectionInfoProvider: ConnectionInfoProvider?): HistoryRecord? {
        // A null provider gives null without touching storage.
        connectionInfoProvider ?: return null

        // Address, account and the HTTPS setting together identify a record, so two records that
        // differ only in protocol are looked up separately.
        return mDistributeSyncStorage.getHistory(
            connectionInfoProvider.userInputAddress,
            connectionInfoProvider.account,
            connectionInfoProvider.isHttps
        )
    }

    fun getHistory(historyRecordHash: Int): HistoryRecord? {
        return mDistributeSyncStorage.getHistory(historyRecordHash)
    }

    fun containHistory(historyRecord: HistoryRecord?): Boolean {
        // An empty address or account returns false without reading storage.
        if (historyRecord == null || TextUtils.isEmpty(historyRecord.userInputAddress) || TextUtils.isEmpty(historyRecord.account)) {
            return false
        }
        val allHistoryList = getAllHistory()
        // Containment relies on HistoryRecord.equals over the list returned by storage.
        return allHistoryList.contains(historyRecord)
    }

    companion object {

        private var sInstance: ShareHistoryManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ShareHistoryManager {
            // Lazy singleton: the context is used only on the first call.
            if (sInstance == null) {
                sInstance = ShareHistoryManager(context)
            }
            // The elvis throw only satisfies the nullable type; under the lock, sInstance has just
            // been assigned.
            return sInstance
                ?: throw RuntimeException("can not initialize ShareHistoryManager")
        }
    }

    init {
        // The cookie manager gets the application context, while storage receives the context
        // exactly as it was passed in.
        mCookieManager = CookieManager.getInstance(context.applicationContext)
        mDistributeSyncStorage = DistributeSyncStorage.getInstance(context)
    }
}
