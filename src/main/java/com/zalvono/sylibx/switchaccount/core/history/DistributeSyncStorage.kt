package com.zalvono.sylibx.switchaccount.core.history

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvono.sylib.security.KsHelper
import com.zalvono.sylibx.switchaccount.core.history.interfaces.HistoryQueryListener
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.history.model.ShareHistoryDataList
import com.zalvono.sylibx.switchaccount.core.manager.CookieManager

/**
 * The saved accounts, the latest saved first, kept on the phone in private preferences, encrypted
 * with KsHelper (plain when the phone's key store cannot be used). Saving an account again replaces
 * it. The maker's other apps on the phone are reached through HistoryRecordShare; what they share is
 * applied here by the ByShare methods.
 */
class DistributeSyncStorage private constructor(context: Context) {
    private val context: Context = context.applicationContext
    private val pref = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val records: MutableList<HistoryRecord> = read()

    @Synchronized
    fun getAllHistory(): List<HistoryRecord> = ArrayList(records)

    @Synchronized
    fun saveHistory(record: HistoryRecord) {
        records.remove(record)
        records.add(0, record)
        write()
    }

    /** Saves each record, keeping their order at the front. */
    @Synchronized
    fun saveAllHistory(list: List<HistoryRecord>) {
        list.asReversed().forEach { saveHistory(it) }
    }

    @Synchronized
    fun deleteHistory(record: HistoryRecord) {
        if (records.remove(record)) write()
    }

    fun getHistory(address: String, account: String, isHttps: Boolean): HistoryRecord? =
        getHistory(HistoryRecord(address, account, null, isHttps, null, null).hashCode())

    @Synchronized
    fun getHistory(hash: Int): HistoryRecord? = records.firstOrNull { it.hashCode() == hash }

    fun queryHistoryFromSynoApps(listener: HistoryQueryListener) = HistoryRecordShare.queryAll(context, listener)

    /** A record another app added or changed ([sentList]: the apps it already went through). */
    fun saveHistoryByShare(record: HistoryRecord, sentList: List<String>?) = saveHistory(record)

    /** A record another app removed; [withConnection] removes its session here too. */
    fun deleteHistoryByShare(record: HistoryRecord, sentList: List<String>?, withConnection: Boolean) {
        deleteHistory(record)
        if (withConnection) CookieManager.getInstance(context).removeCookieData(record)
    }

    fun saveAllHistoryByShare(list: ShareHistoryDataList) = saveAllHistory(list.shareHistories.map { it.mHistoryRecord })

    private fun read(): MutableList<HistoryRecord> {
        val stored = pref.getString(KEY, null) ?: return ArrayList()
        val json = KsHelper.decryptOrPlain(context, stored)
        return try {
            Gson().fromJson<MutableList<HistoryRecord>>(json, object : TypeToken<MutableList<HistoryRecord>>() {}.type)
        } catch (e: Exception) {
            null
        } ?: ArrayList()
    }

    private fun write() {
        val json = Gson().toJson(records)
        pref.edit().putString(KEY, KsHelper.encryptOrPlain(context, json)).apply()
    }

    companion object {
        private const val PREF_NAME = "shareHistory.pref"
        private const val KEY = "allHistory"
        private var instance: DistributeSyncStorage? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DistributeSyncStorage =
            instance ?: DistributeSyncStorage(context).also { instance = it }
    }
}
