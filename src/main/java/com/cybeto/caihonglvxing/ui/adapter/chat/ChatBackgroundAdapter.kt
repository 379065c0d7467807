/*
 * Shows a fixed list of chat background image URLs, one card per URL, each loaded with Glide and
 * center-cropped. Tapping a card's use button plays a short scale pulse and reports that card's
 * URL to onUseClickListener; with no listener set, only the animation runs.
 */
package com.cybeto.caihonglvxing.ui.adapter.chat

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.glide.GlideApp

/**
 * 聊天背景适配器
 * 用于展示聊天背景列表
 */
class ChatBackgroundAdapter(
    private val context: Context,
    private val backgrounds: List<String>
) : RecyclerView.Adapter<ChatBackgroundAdapter.ViewHolder>() {

    // 使用按钮点击监听器
    var onUseClickListener: ((String) -> Unit)? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBackground: ImageView = itemView.findViewById(R.id.iv_background)
        val btnUse: TextView = itemView.findViewById(R.id.btn_use)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_chat_background, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions map one-to-one onto the list, and getItemCount reads the same list, so every
        // bound position has a URL.
        val url = backgrounds[position]
        
        GlideApp.with(context)
            .load(url)
            .centerCrop()
            .into(holder.ivBackground)
        
        // 使用按钮点击事件 - 添加缩放动画效果
        holder.btnUse.setOnClickListener {
            // 按钮缩放动画
            it.animate()
                .scaleX(1.2f)
                .scaleY(1.2f)
                .setDuration(100)
                .withEndAction {
                    // The button first grows to 1.2x over 100 ms, then this end action brings it
                    // back to 1x over another 100 ms, about 200 ms in all.
                    it.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(100)
                        .start()
                }
                .start()
            
            // The listener fires at once, not after the pulse ends, and receives the URL captured
            // when this position was bound.
            onUseClickListener?.invoke(url)
        }
    }

    override fun getItemCount(): Int = backgrounds.size
}
