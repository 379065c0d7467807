/*
 * Shows a list of plain strings, one per row, each put into the single text view of the status
 * item layout.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.hjq.base.ktx.lazyFindViewById

/**
 *    desc   : 状态适配器
 */
class StatusAdapter(context: Context) : AppAdapter<String>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppAdapter<String>.AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<String>.AppViewHolder(R.layout.status_item) {
        private val textView by lazyFindViewById<TextView>(R.id.tv_status_text)

        override fun onBindView(position: Int) {
            // A null item from getItem sets null text, which a TextView shows as empty.
            textView?.text = getItem(position)
        }
    }
}
