/*
 * Shows dynamic tags as a list in which one position at a time is marked through the view's
 * selected state.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.dynamic.GetDynamicListApi
import com.hjq.base.ktx.lazyFindViewById

/** 动态标签列表适配器 */
class DynamicTagAdapter(context: Context) : AppAdapter<GetDynamicListApi.TagBean>(context) {

    /**
     * The first tag starts highlighted, since the default is position 0.
     */
    var selectedPosition: Int = 0
        set(value) {
            // Assigning the same position does nothing. Otherwise only the old and new rows are
            // rebound: moving from 0 to 3 refreshes rows 0 and 3.
            if (field == value) return
            val old = field
            field = value
            notifyItemChanged(old)
            notifyItemChanged(field)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_dynamic_tag) {
        private val tvName: TextView? by lazyFindViewById(R.id.tv_dynamic_tag_name)

        override fun onBindView(position: Int) {
            val tag = getItem(position)
            tvName?.text = tag.name
            tvName?.isSelected = (selectedPosition == position)
        }
    }
}
