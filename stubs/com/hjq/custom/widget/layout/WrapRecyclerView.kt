// Stand-in for the com.hjq.custom widget library (not served by any registry): only the members this app calls.
package com.hjq.custom.widget.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * RecyclerView that shows header views before the rows of the adapter it is given: the adapter is
 * wrapped in a ConcatAdapter behind the headers, so the adapter still sees its own positions.
 */
class WrapRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val headerAdapter = HeaderAdapter()
    private val wrapAdapter = ConcatAdapter(headerAdapter)
    private var realAdapter: Adapter<*>? = null

    override fun setAdapter(adapter: Adapter<*>?) {
        realAdapter?.let { wrapAdapter.removeAdapter(it) }
        realAdapter = adapter
        if (adapter == null) {
            super.setAdapter(null)
            return
        }
        wrapAdapter.addAdapter(adapter)
        if (getAdapter() !== wrapAdapter) {
            super.setAdapter(wrapAdapter)
        }
    }

    /** Lets header layouts be inflated with this view as parent before a layout manager is set. */
    override fun generateLayoutParams(attrs: AttributeSet): ViewGroup.LayoutParams {
        return if (layoutManager == null) LayoutParams(context, attrs) else super.generateLayoutParams(attrs)
    }

    /** Inflates [id] and adds it as a header. */
    @Suppress("UNCHECKED_CAST")
    fun <V : View?> addHeaderView(@LayoutRes id: Int): V {
        val view = LayoutInflater.from(context).inflate(id, this, false)
        addHeaderView(view)
        return view as V
    }

    fun addHeaderView(view: View?) {
        if (view == null || headerAdapter.views.contains(view)) {
            return
        }
        headerAdapter.views.add(view)
        headerAdapter.notifyItemInserted(headerAdapter.views.size - 1)
    }

    fun removeHeaderView(view: View?) {
        val index = headerAdapter.views.indexOf(view)
        if (index < 0) {
            return
        }
        headerAdapter.views.removeAt(index)
        headerAdapter.notifyItemRemoved(index)
    }

    private class HeaderAdapter : Adapter<ViewHolder>() {

        val views = ArrayList<View>()

        override fun getItemCount(): Int = views.size

        // Each header view is its own view type, so a holder always gets back its own view.
        override fun getItemViewType(position: Int): Int = System.identityHashCode(views[position])

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = views.first { System.identityHashCode(it) == viewType }
            return object : ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // A header takes the full width of a staggered grid.
            (holder.itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = true
        }
    }
}
