// Stand-in for the com.hjq.base library (not served by any registry): only the members this app calls.
package com.hjq.base

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.core.action.ResourcesAction

/**
 * RecyclerView adapter base: holders inflate their layout and bind in onBindView(position); item and
 * child clicks are reported with the position inside this adapter.
 */
abstract class BaseAdapter<VH : BaseAdapter<VH>.BaseViewHolder>(private val adapterContext: Context) :
    RecyclerView.Adapter<VH>(), ResourcesAction {

    private var recyclerView: RecyclerView? = null
    private var itemClickListener: OnItemClickListener? = null
    private val childClickListeners = SparseArray<OnChildClickListener>()

    override fun getContext(): Context = adapterContext

    /**
     * Click listeners are hooked up on each bind, so a listener set after the adapter is attached
     * still reaches rows bound later, whereas the library throws when a listener is set once the
     * adapter is on a RecyclerView.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(holder)
        }
        for (i in 0 until childClickListeners.size()) {
            holder.findViewById<View>(childClickListeners.keyAt(i))?.setOnClickListener(holder)
        }
        holder.onBindView(position)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        if (recyclerView.layoutManager == null) {
            generateDefaultLayoutManager(adapterContext)?.let { recyclerView.layoutManager = it }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    /** Layout manager given to the RecyclerView when it has none. */
    protected open fun generateDefaultLayoutManager(context: Context): RecyclerView.LayoutManager? {
        return LinearLayoutManager(context)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    fun setOnChildClickListener(@IdRes id: Int, listener: OnChildClickListener?) {
        if (listener == null) {
            childClickListeners.remove(id)
        } else {
            childClickListeners.put(id, listener)
        }
    }

    abstract inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        constructor(@LayoutRes id: Int) : this(
            LayoutInflater.from(adapterContext).inflate(id, recyclerView, false)
        )

        abstract fun onBindView(position: Int)

        fun <V : View> findViewById(@IdRes id: Int): V? = itemView.findViewById(id)

        override fun onClick(view: View) {
            val position = bindingAdapterPosition
            val parent = recyclerView
            if (position == RecyclerView.NO_POSITION || parent == null) {
                return
            }
            if (view === itemView) {
                itemClickListener?.onItemClick(parent, view, position)
            } else {
                childClickListeners.get(view.id)?.onChildClick(parent, view, position)
            }
        }
    }

    fun interface OnItemClickListener {
        fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int)
    }

    fun interface OnChildClickListener {
        fun onChildClick(recyclerView: RecyclerView, childView: View, position: Int)
    }
}
