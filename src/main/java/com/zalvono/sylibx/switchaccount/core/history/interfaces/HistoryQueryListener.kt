package com.zalvono.sylibx.switchaccount.core.history.interfaces

import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord

/** Hears the saved accounts that the maker's other apps on the phone answered a query with. */
fun interface HistoryQueryListener {
    fun onQueryFinish(records: List<HistoryRecord>)
}
