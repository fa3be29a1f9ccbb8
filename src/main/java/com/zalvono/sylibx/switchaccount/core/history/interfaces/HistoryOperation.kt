/*
 * Defines the handlers for history-sharing messages between apps. Default bodies cover add or
 * update, two kinds of delete and receiving a full list, so implementers only have to write
 * handleRequestAll. Each default skips records with an empty address or account and forwards the
 * rest to the DistributeSyncStorage singleton. The two delete handlers differ only in the boolean
 * they pass to deleteHistoryByShare. handleSendAll filters the incoming list in place, saves it,
 * then tells HistoryRecordShare that syncing has finished.
 */
package com.zalvono.sylibx.switchaccount.core.history.interfaces

import android.content.Context
import com.zalvono.sylibx.switchaccount.core.history.DistributeSyncStorage
import com.zalvono.sylibx.switchaccount.core.history.HistoryRecordShare
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.history.model.ShareHistoryData
import com.zalvono.sylibx.switchaccount.core.history.model.ShareHistoryDataList

interface HistoryOperation {
    /**
     * 新增或編輯歷史紀錄分享
     */
    fun handleAddOrUpdate(
        context: Context,
        record: HistoryRecord,
        sentList: List<String>?,
    ) {
        val noAddress = record.userInputAddress.isEmpty()
        val noAccount = record.account.isEmpty()
        if (!noAddress && !noAccount) {
            // sentList is passed on unchanged and may be null.
            DistributeSyncStorage.getInstance(context).saveHistoryByShare(record, sentList)
        }
    }

    /**
     * 刪除歷史紀錄分享(有連線相關的項目)
     */
    fun handleDeleteOneWithConnection(
        context: Context,
        record: HistoryRecord,
        sentList: List<String>?,
    ) {
        val noAddress = record.userInputAddress.isEmpty()
        val noAccount = record.account.isEmpty()
        if (!noAddress && !noAccount) {
            // The third argument is true for the variant that has connection-related data.
            DistributeSyncStorage.getInstance(context)
                .deleteHistoryByShare(record, sentList, true)
        }
    }

    /**
     * 刪除歷史紀錄分享(沒有連線相關的項目)
     */
    fun handleDeleteOneWithoutConnection(
        context: Context,
        record: HistoryRecord,
        sentList: List<String>?,
    ) {
        val noAddress = record.userInputAddress.isEmpty()
        val noAccount = record.account.isEmpty()
        if (!noAddress && !noAccount) {
            // Passing false here is the only difference from handleDeleteOneWithConnection.
            DistributeSyncStorage.getInstance(context)
                .deleteHistoryByShare(record, sentList, false)
        }
    }

    /**
     * 接收來自其他 app 分享過來的歷史紀錄分享
     */
    fun handleSendAll(context: Context, shareHistoryDataList: ShareHistoryDataList) {
        // remove any invalid entry from incoming history data
        val iterator = shareHistoryDataList.shareHistories.listIterator()
        // Removing through the list iterator avoids a ConcurrentModificationException, but it
        // changes the caller's list; for example, three entries with one blank address leave two.
        while (iterator.hasNext()) {
            val history: ShareHistoryData = iterator.next()
            val noAddress = history.mUserInputAddress.isEmpty()
            val noAccount = history.mAccount.isEmpty()
            if (noAddress || noAccount) {
                iterator.remove()
            }
        }
        DistributeSyncStorage.getInstance(context).saveAllHistoryByShare(shareHistoryDataList)
        // The completion notice is sent after saving, even when filtering left nothing to save.
        HistoryRecordShare.notifySyncComplete()
    }

    /**
     * 交換大家分享的歷史紀錄
     */
    fun handleRequestAll(context: Context, senderPackageName: String)
}
