/*
 * Feeds a fixed list of image URLs to UserBannerHolder, inflating one banner item view per holder
 * and binding the URL at each position; the count always equals the list size.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R

/**
 *    desc   : 用户中心 Banner 适配器
 */
class UserBannerAdapter(
    private val data: List<String>,
    private val layoutInflater: LayoutInflater
) : RecyclerView.Adapter<UserBannerHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): UserBannerHolder {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        val view = layoutInflater.inflate(R.layout.item_user_banner, parent, false)
        return UserBannerHolder(view)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: UserBannerHolder, position: Int) {
        holder.onBind(data[position])
    }
}
