/*
 * Lists chat bubble styles in a two-column grid, previewing each with a background from
 * ChatBubbleManager, the style's text color and a fixed sample sentence. The adapter holds one
 * selected style id; binding compares each item's id with it to choose the card background and the
 * use button's text, color and background. setSelectedBubbleId changes that id and rebinds only
 * the rows whose state changes. Taps on the button or the card pass the item to
 * onBubbleClickListener; the adapter never changes the selection itself on a tap.
 */
package com.cybeto.caihonglvxing.ui.adapter.chat

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.manager.ChatBubbleManager
import com.hjq.base.ktx.lazyFindViewById

/**
 * 聊天气泡样式适配器
 */
class ChatBubbleAdapter(context: Context) : AppAdapter<ChatBubbleManager.BubbleStyle>(context) {

    // 当前选中的气泡样式 ID
    private var selectedBubbleId: String? = null

    // 气泡点击监听器
    var onBubbleClickListener: ((ChatBubbleManager.BubbleStyle) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    override fun generateDefaultLayoutManager(context: Context): RecyclerView.LayoutManager {
        // The default layout puts two bubble cards in each row.
        return GridLayoutManager(context, 2)
    }

    /**
     * 设置选中的气泡样式
     */
    fun setSelectedBubbleId(bubbleId: String?) {
        // The old id is saved before overwriting so the previously selected row can also be
        // redrawn back to its normal look.
        val oldId = selectedBubbleId
        selectedBubbleId = bubbleId

        // 刷新旧选中项和新选中项
        data.forEachIndexed { index, item ->
            if (item.id == oldId || item.id == selectedBubbleId) {
                // Only rows matching the old or new id are rebound; moving the selection from A to
                // B in a ten-item list refreshes two rows, and passing the same id again refreshes
                // just that row.
                notifyItemChanged(index)
            }
        }
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_chat_bubble) {

        private val llBubbleItem: LinearLayout? by lazyFindViewById(R.id.ll_bubble_item)
        private val flBubblePreview: FrameLayout? by lazyFindViewById(R.id.fl_bubble_preview)
        private val tvBubbleName: TextView? by lazyFindViewById(R.id.tv_bubble_name)
        private val tvPreviewText: TextView? by lazyFindViewById(R.id.tv_bubble_preview_text)
        private val tvUseButton: TextView? by lazyFindViewById(R.id.tv_use_button)

        override fun onBindView(position: Int) {
            val item = getItem(position)

            // 设置预览背景
            flBubblePreview?.background = ChatBubbleManager.getBubbleBackground(context, item.id, true)
            tvPreviewText?.setTextColor(item.textColor)
            // The sample sentence is the same for every style, so cards differ only in background
            // and text color.
            tvPreviewText?.text = "大家早上好"

            // 设置气泡名称
            tvBubbleName?.text = item.name

            // 判断是否选中
            val isSelected = item.id == selectedBubbleId

            // When selectedBubbleId is null, no item with a non-null id counts as selected.
            if (isSelected) {
                llBubbleItem?.background = ContextCompat.getDrawable(context, R.drawable.bg_bubble_item_selected)
            } else {
                llBubbleItem?.background = ContextCompat.getDrawable(context, R.drawable.bg_bubble_item_normal)
            }

            // 设置按钮样式
            if (isSelected) {
                // Both branches set text, color and background on every bind, because a recycled
                // holder that last showed the selected item must be fully reset.
                tvUseButton?.text = "使用中"
                tvUseButton?.setTextColor(ContextCompat.getColor(context, android.R.color.white))
                tvUseButton?.background = ContextCompat.getDrawable(context, R.drawable.bg_bubble_button_green)
            } else {
                tvUseButton?.text = "使用"
                tvUseButton?.setTextColor(ContextCompat.getColor(context, R.color.text_color_primary))
                tvUseButton?.background = ContextCompat.getDrawable(context, R.drawable.bg_bubble_button_gray)
            }

            // 设置点击事件
            tvUseButton?.setOnClickListener {
                // The item is the one captured at bind time; the selection only changes if the
                // listener calls setSelectedBubbleId.
                onBubbleClickListener?.invoke(item)
            }

            // 整个卡片也可以点击
            itemView.setOnClickListener {
                onBubbleClickListener?.invoke(item)
            }
        }
    }
}
