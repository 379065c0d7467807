/*
 * Lists conversations with one checkbox each and keeps a multi-selection keyed by conversation id
 * rather than by position. toggleSelection flips an id in the set and refreshes that row, and the
 * row's binding reads the set to tick its checkbox. clearSelection empties the set and redraws all
 * rows. getSelectedUserIds walks the current items and turns each selected private chat into the
 * other participant's user id.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.chat.GetConversationsApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.hjq.base.ktx.lazyFindViewById

/**
 * 会话选择适配器（多选模式）
 */
class ConversationSelectAdapter(context: Context) : AppAdapter<GetConversationsApi.Bean>(context) {
    
    /**
     * 选中的会话ID集合
     */
    private val selectedIds = mutableSetOf<Int>()
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ConversationSelectViewHolder()
    }

    /**
     * 获取选中的用户ID列表
     */
    fun getSelectedUserIds(): List<String> {
        // For a private chat the partner is whichever of from_user_id and to_user_id differs from
        // this id: with current user "7", from "7" and to "9", "9" is added.
        val currentUserId = UserCacheManager.getUserId()
        val selectedUserIds = mutableListOf<String>()
        
        // Only rows still in the list are checked, so a stored id whose row is gone adds nothing
        // here.
        for (i in 0 until count) {
            val item = getItem(i)
            if (selectedIds.contains(item.id)) {
                // 私聊：获取对方用户ID
                val targetUserId = when (item.chat_type) {
                    // Any chat_type other than 0 maps to null and is skipped, so selected group
                    // chats contribute no user id.
                    0 -> { // 私聊
                        // from_user_id 和 to_user_id 是字符串类型
                        if (item.from_user_id == currentUserId) {
                            item.to_user_id
                        } else {
                            item.from_user_id
                        }
                    }
                    else -> null
                }
                
                targetUserId?.let { 
                    // Empty ids are dropped as well, and the ids come out in list order.
                    if (it.isNotEmpty()) {
                        selectedUserIds.add(it) 
                    }
                }
            }
        }
        return selectedUserIds
    }

    /**
     * 获取选中的会话数量
     */
    fun getSelectedCount(): Int = selectedIds.size

    /**
     * 清除所有选中状态
     */
    fun clearSelection() {
        selectedIds.clear()
        notifyDataSetChanged()
    }

    /**
     * 切换会话选中状态
     */
    fun toggleSelection(position: Int) {
        val item = getItem(position)
        // A row with a null id can never be selected, and tapping it does not redraw it.
        item.id?.let { id ->
            if (selectedIds.contains(id)) {
                selectedIds.remove(id)
            } else {
                selectedIds.add(id)
            }
            // Rebinding this row lets onBindView read the updated set and refresh its checkbox.
            notifyItemChanged(position)
        }
    }

    inner class ConversationSelectViewHolder : AppViewHolder(R.layout.item_conversation_select) {
        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_avatar)
        private val tvTitle: TextView? by lazyFindViewById(R.id.tv_conversation_title)
        private val tvLastMessage: TextView? by lazyFindViewById(R.id.tv_last_message)
        private val cbSelect: CheckBox? by lazyFindViewById(R.id.cb_select)

        override fun onBindView(position: Int) {
            val itemData = getItem(position)

            // 加载头像
            GlideApp.with(context)
                .load(itemData.avatar)
                .placeholder(R.drawable.default_avatar)
                .circleCrop()
                .into(ivAvatar!!)

            // 显示名称
            tvTitle?.text = itemData.username ?: itemData.group_name ?: "未知"

            // 显示最后消息
            tvLastMessage?.text = itemData.last_message ?: ""

            // 显示选中状态
            val isSelected = selectedIds.contains(itemData.id)
            cbSelect?.isChecked = isSelected
        }
    }
}
