package com.cybeto.caihonglvxing.ui.adapter.common

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter

/**
 * 首页底部导航栏适配器：一格一个 Tab，选中态交给图标与文字的 selector，未读数显示为红点角标
 */
class NavigationAdapter(context: Context) : AppAdapter<NavigationAdapter.NavigationItem>(context) {

    private var selectedPosition = 0

    private var listener: OnNavigationListener? = null

    /**
     * Tab position to unread count; a count of 0 or less hides the badge.
     */
    private val badges = mutableMapOf<Int, Int>()

    fun setOnNavigationListener(listener: OnNavigationListener?) {
        this.listener = listener
    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    fun setBadge(position: Int, count: Int) {
        badges[position] = count
        notifyItemChanged(position)
    }

    /**
     * One cell a tab across the whole width, so the span count is the number of tabs present when
     * the adapter is attached.
     */
    override fun generateDefaultLayoutManager(context: Context): RecyclerView.LayoutManager {
        return GridLayoutManager(context, itemCount.coerceAtLeast(1), RecyclerView.VERTICAL, false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.home_navigation_item) {

        private val iconView: ImageView? by lazy { findViewById<ImageView>(R.id.iv_home_navigation_icon) }
        private val titleView: TextView? by lazy { findViewById<TextView>(R.id.tv_home_navigation_title) }
        private val badgeView: TextView? by lazy { findViewById<TextView>(R.id.tv_home_navigation_badge) }

        init {
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION || position == selectedPosition) {
                    return@setOnClickListener
                }
                // The listener may refuse the switch; without one every tab is accepted.
                if (listener?.onNavigationItemSelected(position) != false) {
                    setSelectedPosition(position)
                }
            }
        }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            iconView?.setImageDrawable(item.drawable)
            titleView?.text = item.text
            iconView?.isSelected = position == selectedPosition
            titleView?.isSelected = position == selectedPosition
            val count = badges[position] ?: 0
            if (count > 0) {
                badgeView?.text = if (count > 99) "99+" else count.toString()
                badgeView?.visibility = View.VISIBLE
            } else {
                badgeView?.visibility = View.GONE
            }
        }
    }

    class NavigationItem(val text: String?, val drawable: Drawable?)

    interface OnNavigationListener {

        /**
         * Returns true when the tab at [position] may become the selected one.
         */
        fun onNavigationItemSelected(position: Int): Boolean
    }
}
