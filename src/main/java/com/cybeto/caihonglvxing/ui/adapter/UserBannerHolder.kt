/*
 * Holds one banner image view, looked up once when the holder is created, and loads the given URL
 * into it with Glide on every bind, with no placeholder.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.glide.GlideApp

/**
 *    desc   : 用户中心 Banner Holder
 */
class UserBannerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val imageView: ImageView = itemView.findViewById(R.id.iv_image)

    fun onBind(url: String) {
        GlideApp.with(itemView.context)
            .load(url)
            .into(imageView)
    }
}
