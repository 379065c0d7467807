/*
 * Shows one banner image, loading the given URL into it with Glide.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.glide.GlideApp

class BannerHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

    private val imageView: ImageView = itemView.findViewById(R.id.iv_image)

    /**
     * 绑定数据
     */
    fun onBind(url :String){
        // The request is started from the item view's context, so no separate context has to be
        // passed in.
        GlideApp.with(itemView.context)
            .load(url)
            .into(imageView)
    }
}
