/*
 * Backs a RecyclerView list of history record wrappers, binding each wrapper's address, hostname
 * and online state, account initial, badge count, avatar colour and current-use tick into an
 * inflated row. The list is replaced as a whole by addAll, and single records are removed, found
 * or refreshed by equality lookups. These methods synchronize on the adapter. Row taps and popup
 * menu choices are mapped back to a wrapper by layout position and sent to Callbacks, which pick
 * the current or history variant from the wrapper's current-use flag. The category given at
 * construction decides which row menu is shown.
 */
package com.zalvono.sylibx.switchaccount.core.ui.adapter

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.text.TextUtils
import android.util.Size
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.widget.PopupWindowCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.sylibx.switchaccount.core.R
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecordWrapper
import java.util.Locale

class AllConnectionAdapter(
    private val mCallbacks: Callbacks,
    val category: Category,
    private val isSupportOnlineStatus: Boolean = false
) :
    RecyclerView.Adapter<AllConnectionAdapter.ViewHolder>() {
    /**
     * Receives user actions, each with the record or wrapper of the row that was tapped or whose
     * menu item was chosen.
     */
    interface Callbacks {
        fun onClickCurrent(historyRecord: HistoryRecord)
        fun onClickCurrentRemove(historyRecord: HistoryRecord)
        fun onClickHistoryLogin(historyRecord: HistoryRecord)
        fun onClickHistoryRemove(historyRecord: HistoryRecord)
        fun onClickHistoryMenuItem(
            menuItem: MenuItem,
            recordWrapper: HistoryRecordWrapper
        )
    }

    /**
     * Backing list, changed only by addAll and remove, each of which notifies the adapter of what
     * changed.
     */
    private val mRecordWrappers: MutableList<HistoryRecordWrapper> = ArrayList()


    /**
     * Returns the same backing list, not a copy, so later addAll and remove calls show through it.
     */
    internal val items: List<HistoryRecordWrapper>
        get() = mRecordWrappers

    @Synchronized
    fun addAll(recordWrappers: List<HistoryRecordWrapper>) {
        // Empty input keeps the current rows instead of clearing the list.
        if (recordWrappers.isEmpty()) {
            return
        }
        mRecordWrappers.clear()
        mRecordWrappers.addAll(recordWrappers)
        notifyDataSetChanged()
    }

    @Synchronized
    fun remove(record: HistoryRecord?) {
        if (record == null) {
            return
        }
        val size = mRecordWrappers.size
        // Only the first wrapper whose record equals the argument is removed, and the return right
        // after removeAt stops the loop before the old size can overrun the shortened list.
        for (i in 0 until size) {
            if (mRecordWrappers[i].mHistoryRecord == record) {
                mRecordWrappers.removeAt(i)
                notifyItemRemoved(i)
                return
            }
        }
    }

    @Synchronized
    fun contain(record: HistoryRecord?): Boolean {
        if (record != null) {
            val size = mRecordWrappers.size
            for (i in 0 until size) {
                if (mRecordWrappers[i].mHistoryRecord == record) {
                    return true
                }
            }
        }
        return false
    }

    @Synchronized
    fun notifyItemChangedByHistoryRecord(record: HistoryRecord?) {
        if (record == null) {
            return
        }
        // -1 means no match, in which case no row is notified.
        var index = -1
        for (counter in mRecordWrappers.indices) {
            if (mRecordWrappers[counter].mHistoryRecord == record) {
                index = counter
                break
            }
        }
        if (index >= 0) {
            notifyItemChanged(index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_all_connection_sa, parent, false)
        return ViewHolder(v)
    }

    @Synchronized
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val recordWrapper = mRecordWrappers[position]
        val record = recordWrapper.mHistoryRecord
        // The plain-http hint shows only for a non-empty address whose record is not https.
        if (!TextUtils.isEmpty(record.userInputAddress)) {
            holder.address.text = record.userInputAddress
            holder.httpHint.visibility = if (record.isHttps) View.GONE else View.VISIBLE
        } else {
            holder.address.text = ""
            holder.httpHint.visibility = View.GONE
        }
        if (recordWrapper.mHostname != null && recordWrapper.mHostname!!.isNotEmpty()) {
            holder.hostname.visibility = View.VISIBLE
            holder.hostname.text = recordWrapper.mHostname
            // isOnline has three states: true hides both indicators, false shows the offline mark,
            // and any other value is treated as still loading.
            if (isSupportOnlineStatus) {
                if (recordWrapper.isOnline() == true) {
                    holder.offline.visibility = View.GONE
                    holder.statusLoading.visibility = View.GONE
                } else if (recordWrapper.isOnline() == false) {
                    holder.offline.visibility = View.VISIBLE
                    holder.statusLoading.visibility = View.GONE
                } else { //loading
                    holder.offline.visibility = View.GONE
                    holder.statusLoading.visibility = View.VISIBLE
                }
            }
        } else {
            holder.hostname.visibility = View.GONE
            holder.statusLoading.visibility = View.GONE
            holder.offline.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(record.account)) {
            holder.account.text = record.account
            // The avatar shows the first character of the account, upper-cased in the default
            // locale, so "alice" gives "A".
            val firstWord = record.account.substring(0, 1)
            holder.avatar.text = firstWord.uppercase(Locale.getDefault())
        }
        val badgeNumber = recordWrapper.mBadgeNumber
        if (badgeNumber > 0) {
            holder.badge.visibility = View.VISIBLE
            // Counts above 99 are capped, so 150 shows "99+" while 7 shows "7".
            val badgeText = if (badgeNumber > 99) "99+" else badgeNumber.toString()
            holder.badge.text = badgeText
        } else {
            holder.badge.visibility = View.GONE
        }
        // The tint is applied in the way that suits the drawable type the layout supplies, and any
        // other drawable type keeps its own colour.
        val background = holder.avatar.background
        if (background is ShapeDrawable) {
            background.paint.color = recordWrapper.mAvatarColor
        }
        if (background is GradientDrawable) {
            background.setColor(recordWrapper.mAvatarColor)
        }
        if (background is ColorDrawable) {
            background.color = recordWrapper.mAvatarColor
        }
        if (recordWrapper.mIsCurrentUsed) {
            holder.isCurrentTick.visibility = View.VISIBLE
        } else {
            holder.isCurrentTick.visibility = View.GONE
        }
    }

    @Synchronized
    override fun getItemCount(): Int {
        return mRecordWrappers.size
    }

    /**
     * Focusable popup explaining the http hint. It is measured once with unspecified specs so that
     * showAbove can place it from its natural size.
     */
    private class HttpTipWindow(
        private val anchorView: View // anchor to inflate popup view
    ) : PopupWindow() {
        init {
            val context = anchorView.context
            contentView = LayoutInflater.from(context).inflate(R.layout.view_http_hint, null, false)
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            isFocusable = true
            elevation = context.resources.getDimension(R.dimen.http_tip_elevation)
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        }

        fun showAbove() {
            val popupViewSize =
                Size(
                    contentView.measuredWidth,
                    contentView.measuredHeight
                )
            val yOffset: Int =
                anchorView.context.resources.getDimension(R.dimen.http_tip_y_offset)
                    .toInt()
            // Offsets are measured from the anchor's bottom-left. x centres the popup, so an
            // anchor 40 wide and a popup 200 wide give -80. y moves the popup up by its own
            // height, plus the anchor height, plus the configured gap, so it sits above the
            // anchor.
            PopupWindowCompat.showAsDropDown(
                this, anchorView,
                (anchorView.width - popupViewSize.width) / 2,
                (popupViewSize.height + anchorView.height + yOffset) * -1,
                Gravity.START
            )
        }
    }


    /**
     * Holds the row views and turns row, more-button and hint clicks into callbacks. It also
     * listens to the popup menu it opens.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view),
        PopupMenu.OnMenuItemClickListener {
        val clickableArea: ViewGroup = itemView.findViewById(R.id.clickable_area)

        val address: TextView = itemView.findViewById(R.id.ip_address)
        val httpHint: View = itemView.findViewById(R.id.http_hint)
        val hostname: TextView = itemView.findViewById(R.id.hostname)
        val statusLoading: View = itemView.findViewById(R.id.status_loading)
        val offline: View = itemView.findViewById(R.id.offline)
        val account: TextView = itemView.findViewById(R.id.account)
        val badge: TextView = itemView.findViewById(R.id.badge_number)
        val more: ImageView = itemView.findViewById(R.id.more)
        val avatar: TextView = itemView.findViewById(R.id.avatar)
        val isCurrentTick: ImageView = itemView.findViewById(R.id.isCurrent)

        init {
            clickableArea.setOnClickListener {
                // layoutPosition is read at click time, so it follows later moves. onClick rejects
                // -1 and out-of-range values.
                onClick(layoutPosition)
            }
            more.setOnClickListener { v -> onMoreViewClick(v) }

            httpHint.setOnClickListener {
                val tipWindow = HttpTipWindow(it)
                tipWindow.showAbove()
            }

        }


        override fun onMenuItemClick(item: MenuItem): Boolean {
            synchronized(this) {
                // The position is checked again because a menu item may be picked after its row
                // was removed.
                val position = layoutPosition
                if (position < 0 || position >= mRecordWrappers.size) {
                    return false
                }
                val recordWrapper = mRecordWrappers[position]
                val record = recordWrapper.mHistoryRecord
                // Remove goes to the current or history callback depending on current use. Every
                // other item is passed through together with its wrapper.
                if (item.itemId == R.id.remove) {
                    if (recordWrapper.mIsCurrentUsed) {
                        mCallbacks.onClickCurrentRemove(record)
                    } else {
                        mCallbacks.onClickHistoryRemove(record)
                    }
                } else {
                    mCallbacks.onClickHistoryMenuItem(item, recordWrapper)
                }
            }
            // true tells PopupMenu the item was handled. false is returned only when the position
            // is no longer in the list.
            return true
        }

        private fun onClick(position: Int) {
            synchronized(this@AllConnectionAdapter) {
                if (position < 0 || position >= mRecordWrappers.size) {
                    return
                }
                val recordWrapper = mRecordWrappers[position]
                // Tapping a row that is not in current use asks to log in with it. Tapping the
                // current row goes to onClickCurrent.
                if (!recordWrapper.mIsCurrentUsed) {
                    mCallbacks.onClickHistoryLogin(recordWrapper.mHistoryRecord)
                } else {
                    mCallbacks.onClickCurrent(recordWrapper.mHistoryRecord)
                }
            }
        }

        private fun onMoreViewClick(v: View) {
            val menuRes: Int
            // Current and History share one menu and Other has its own, so the category decides
            // which actions rows offer.
            when (category) {
                Category.Current, Category.History -> menuRes = R.menu.menu_all_connection_current_history
                Category.Other -> menuRes = R.menu.menu_all_connection_other_history
            }
            val popupMenu = PopupMenu(v.context, v)
            popupMenu.setOnMenuItemClickListener(this)
            popupMenu.inflate(menuRes)
            popupMenu.show()
        }
    }


}
