/*
 * Stand-in for the sharing of saved accounts between the maker's apps on one phone. Those other apps
 * cannot be had here, so no app takes part: a query is answered by none (it finishes with no
 * records) and nothing is ever received. The app's own saved accounts (DistributeSyncStorage) are
 * real and unaffected.
 */
package com.zalvono.sylibx.switchaccount.core.history

import android.content.Context
import com.zalvono.sylibx.switchaccount.core.history.interfaces.HistoryQueryListener

object HistoryRecordShare {
    /** Asks the other apps for their saved accounts; none is installed, so the answer is empty. */
    fun queryAll(context: Context, listener: HistoryQueryListener) = listener.onQueryFinish(emptyList())

    /** Tells the other apps that a received list has been applied; there are none to tell. */
    @JvmStatic
    fun notifySyncComplete() {}
}
