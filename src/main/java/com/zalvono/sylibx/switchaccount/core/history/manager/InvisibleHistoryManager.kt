/*
 * Keeps a separate list of HistoryRecords in memory and stores it as encrypted JSON in its own
 * SharedPreferences file. The singleton loads and decrypts the list once in init. After that, each
 * add or remove changes the in-memory list and rewrites the whole list through saveToPreference.
 * Lookups and duplicate checks compare HistoryRecord.hashCode(), so a new record replaces any
 * stored record with the same hash. Public methods are synchronized on the instance.
 */
package com.zalvono.sylibx.switchaccount.core.history.manager

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvono.sylib.security.KsHelper
import com.zalvono.sylib.security.data.KsCipherData
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord

/**
 * 紀錄其 sdk 內部不需要列出的歷史紀錄
 */
class InvisibleHistoryManager private constructor(context: Context) {

    private val mPref: SharedPreferences
    /**
     * After init this list is the source of truth; the stored copy is only rewritten when the list
     * changes.
     */
    private val mHistoryRecords: MutableList<HistoryRecord>
    private var mContext: Context

    @Synchronized
    fun getAllHistory(): List<Any> {
        // Returns a copy, so callers cannot change the stored list through the result.
        return ArrayList(mHistoryRecords)
    }

    @Synchronized
    fun getHistory(historyRecordHash: Int): HistoryRecord? {
        for (record in mHistoryRecords) {
            // Matches on hash code only and returns the first record that matches.
            if (record.hashCode() == historyRecordHash) {
                return record
            }
        }
        return null
    }

    @Synchronized
    fun addHistory(record: HistoryRecord?) {
        if (record == null) {
            return
        }
        // Clearing every record with the same hash before adding keeps at most one record per hash
        // and moves the new one to the end.
        removeDuplicateRecords(record.hashCode())
        mHistoryRecords.add(record)
        saveToPreference()
    }

    private fun removeDuplicateRecords(historyRecordHash: Int) {
        val iterator = mHistoryRecords.iterator()
        while (iterator.hasNext()) {
            val historyRecord = iterator.next()
            if (historyRecord.hashCode() == historyRecordHash) {
                iterator.remove()
            }
        }
    }

    @Synchronized
    fun removeHistory(record: HistoryRecord?) {
        if (record == null) {
            return
        }
        // Removal uses equals() rather than the hash match that addHistory uses.
        mHistoryRecords.remove(record)
        saveToPreference()
    }

    @Synchronized
    private fun readFromPreference(): MutableList<HistoryRecord> {
        var historyRecords: MutableList<HistoryRecord>? = null
        val mKsHelper = KsHelper.get(mContext)
        val recordListType = object : TypeToken<MutableList<HistoryRecord>>() {}.type
        // A missing key gives an empty string, which goes through the same decode path as stored
        // data.
        val historyJson = mPref.getString(KEY, "")
        try {
            val cipherData = KsCipherData.fromEncoded(historyJson)
            var plainJson = ""

            // If KsHelper or the decoded cipher data is missing, plainJson stays empty, Gson
            // returns null for empty input, and the method falls back to an empty list.
            if (mKsHelper != null && cipherData != null) {
                plainJson = mKsHelper.decryptAsString(cipherData, "")
            }
            historyRecords = Gson().fromJson(plainJson, recordListType)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Any exception while decoding or parsing also ends in an empty list, so init never fails
        // on bad stored data.
        return historyRecords ?: ArrayList()
    }

    @Synchronized
    private fun saveToPreference() {
        val mKsHelper = KsHelper.get(mContext)
        // The whole list is serialized on every save, not just the changed record.
        var ciphered = Gson().toJson(mHistoryRecords)
        if (!TextUtils.isEmpty(ciphered)) {
            // encrypt
            if (mKsHelper != null) {
                val cipherData = mKsHelper.encrypt(ciphered)
                if (cipherData != null && cipherData.encoded != null) {
                    ciphered = cipherData.encoded
                }
            }
        }
        // An empty list serializes to "[]", so removing the last record still overwrites the
        // stored value.
        if (!TextUtils.isEmpty(ciphered)) {
            mPref.edit().putString(KEY, ciphered).apply()
        }
    }

    companion object {
        private var sInstance: InvisibleHistoryManager? = null
        private const val PREF_NAME = "invisibleHistory.pref"
        private const val KEY = "allInvisibleHistory"
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): InvisibleHistoryManager {
            // Lazy singleton: only the context from the first call is used.
            if (sInstance == null) {
                sInstance = InvisibleHistoryManager(context)
            }
            return sInstance!!
        }
    }

    init {
        mContext = context.applicationContext
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // mContext must be set before this call, because readFromPreference passes it to
        // KsHelper.get.
        mHistoryRecords = readFromPreference()
    }
}
