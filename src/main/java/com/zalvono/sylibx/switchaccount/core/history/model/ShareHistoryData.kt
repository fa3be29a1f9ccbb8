package com.zalvono.sylibx.switchaccount.core.history.model

/** A saved account as another app of the maker shares it. */
class ShareHistoryData(val mHistoryRecord: HistoryRecord) {
    val mUserInputAddress: String get() = mHistoryRecord.userInputAddress
    val mAccount: String get() = mHistoryRecord.account
}

/** All saved accounts another app shares at once. */
class ShareHistoryDataList(val shareHistories: MutableList<ShareHistoryData>)
