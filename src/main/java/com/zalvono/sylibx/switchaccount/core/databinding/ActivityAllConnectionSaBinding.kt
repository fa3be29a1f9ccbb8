/*
 * Looks up each view of the all-connections screen once, when the binding is built, and holds it
 * in a field that Java callers read directly. The screen holds three lists, current, history and
 * other connections, each under its own title view.
 */
package com.zalvono.sylibx.switchaccount.core.databinding

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingComponent
import androidx.databinding.PlainDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.sylibx.switchaccount.core.R

/** Data binding of activity_all_connection_sa (written out, not generated; it binds no variables). */
class ActivityAllConnectionSaBinding(bindingComponent: DataBindingComponent?, root: View) :
    PlainDataBinding(bindingComponent, root) {
    /**
     * Each lookup runs in the constructor, so an id missing from the root's layout fails here on
     * the non-null property instead of at first use.
     */
    @JvmField val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    @JvmField val currentConnectionsTitle: TextView = root.findViewById(R.id.current_connections_title)
    @JvmField val currentConnectionsRecyclerView: RecyclerView = root.findViewById(R.id.current_connections_recycler_view)
    @JvmField val historyConnectionsTitle: TextView = root.findViewById(R.id.history_connections_title)
    @JvmField val historyConnectionsRecyclerView: RecyclerView = root.findViewById(R.id.history_connections_recycler_view)
    @JvmField val otherConnectionTitle: TextView = root.findViewById(R.id.other_connection_title)
    @JvmField val otherConnectionsBlock: View = root.findViewById(R.id.other_connections_block)
    @JvmField val otherConnectionsRecyclerView: RecyclerView = root.findViewById(R.id.other_connections_recycler_view)
}
