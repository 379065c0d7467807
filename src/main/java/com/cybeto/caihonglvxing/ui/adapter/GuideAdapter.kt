/*
 * Shows a sequence of full-item images, one per row, where each item is a drawable resource id
 * that ViewHolder puts straight into the row's root view.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter

/**
 * desc   : 引导页适配器
 */
class GuideAdapter(context: Context) : AppAdapter<Int>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.guide_item) {

        /**
         * Lazy, so the cast to ImageView runs on the first bind; the root view of guide_item must
         * be an ImageView or that bind fails.
         */
        private val imageView: ImageView by lazy {
            itemView as ImageView
        }

        override fun onBindView(position: Int) {
            imageView.setImageResource(getItem(position))
        }
    }
}
