/*
 * A RecyclerView adapter over a fixed list of strings. It inflates item_banner rows sized to 80%
 * of the parent's width and passes each string to BannerHolder.onBind.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R

class BannerAdapter(
    private val data: List<String>,
    private val layoutInflater: LayoutInflater
) : RecyclerView.Adapter<BannerHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerHolder {
        val view = layoutInflater.inflate(R.layout.item_banner, parent, false)
        // 动态设置item宽度为父容器宽度的80%
        val itemWidth = (parent.width * 0.8f).toInt()
        val layoutParams = view.layoutParams
        layoutParams.width = itemWidth
        view.layoutParams = layoutParams
        return BannerHolder(view)
    }

    /**
     * The list is fixed at construction, so the count only changes if the caller's list changes.
     */
    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: BannerHolder, position: Int) {
        holder.onBind(data[position])
    }
}
