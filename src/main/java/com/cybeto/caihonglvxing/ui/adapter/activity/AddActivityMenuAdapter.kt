/*
 * Shows a vertical list of string menu entries and keeps exactly one index highlighted. The
 * adapter registers itself as its own item click handler, so every tap goes through onItemClick.
 * There, an optional OnMenuListener can refuse the change before setSelectedPosition moves the
 * highlight. The ViewHolder reads selectedPosition on each bind to style its row.
 */
package com.cybeto.caihonglvxing.ui.adapter.activity

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById

/**
 * 添加活动菜单适配器
 */
class AddActivityMenuAdapter(context: Context) : AppAdapter<String>(context),
    BaseAdapter.OnItemClickListener {

    /**
     * Starts at 0, so the first row is drawn as selected before any tap.
     */
    private var selectedPosition = 0
    private var listener: OnMenuListener? = null

    init {
        setOnItemClickListener(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppAdapter<String>.AppViewHolder {
        return ViewHolder()
    }

    override fun generateDefaultLayoutManager(context: Context): RecyclerView.LayoutManager {
        return LinearLayoutManager(context)
    }

    fun setSelectedPosition(position: Int) {
        if (selectedPosition == position) return
        val oldPosition = selectedPosition
        selectedPosition = position
        // Both the old and the new row are rebound so that only one shows the highlight. For
        // example, moving from 0 to 3 redraws rows 0 and 3 only.
        notifyItemChanged(oldPosition)
        notifyItemChanged(selectedPosition)
    }

    fun setOnMenuListener(listener: OnMenuListener?) {
        this.listener = listener
    }

    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        if (selectedPosition == position) {
            return
        }
        // With no listener, every tap selects. A listener that returns false vetoes the tap and
        // leaves the highlight where it was.
        if (listener == null || listener!!.onMenuSelected(position)) {
            setSelectedPosition(position)
        }
    }

    inner class ViewHolder : AppViewHolder(R.layout.activity_add_activity_menu_item) {
        private val titleView: TextView? by lazyFindViewById<TextView>(R.id.tv_menu_title)

        override fun onBindView(position: Int) {
            titleView?.text = getItem(position)
            // The selected row gets the selected state, 18sp text and bold. Every other row is
            // reset to 16sp normal, because a recycled view may still carry the selected styling.
            titleView?.isSelected = (selectedPosition == position)
            titleView?.textSize = if (selectedPosition == position) 18f else 16f
            titleView?.typeface = Typeface.create(titleView?.typeface, if (selectedPosition == position) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    interface OnMenuListener {
        /**
         * 菜单项选择
         * @return true 允许被选中的回调，false 不允许
         */
        fun onMenuSelected(position: Int): Boolean
    }
}
