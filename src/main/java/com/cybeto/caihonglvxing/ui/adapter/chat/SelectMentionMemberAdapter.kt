/*
 * Shows group members with avatar, display name and a selected or unselected icon for choosing
 * whom to mention. The selected user ids come from outside through setSelectedIds and are only
 * read while binding. Each tap passes the member to onMemberClickListener, so a caller that
 * toggles selection must call setSelectedIds again for the icons to change.
 */
package com.cybeto.caihonglvxing.ui.adapter.chat

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.GroupMemberBean
import com.hjq.base.ktx.lazyFindViewById

/**
 * 选择@成员适配器
 * 支持多选，显示成员头像和昵称
 */
class SelectMentionMemberAdapter(
    context: Context
) : AppAdapter<GroupMemberBean>(context) {

    /**
     * Starts empty, so no member shows as selected until setSelectedIds is called.
     */
    private var selectedIds = setOf<String>()

    fun setSelectedIds(ids: Set<String>) {
        selectedIds = ids
        // Every row is rebound, since any number of ids may have been added or removed at once.
        notifyDataSetChanged()
    }

    var onMemberClickListener: ((GroupMemberBean) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return MemberViewHolder()
    }

    inner class MemberViewHolder : AppViewHolder(R.layout.item_select_mention_member) {
        private val ivSelect: ImageView? by lazyFindViewById(R.id.iv_select_icon)
        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_member_avatar)
        private val tvName: TextView? by lazyFindViewById(R.id.tv_member_name)

        override fun onBindView(position: Int) {
            val member = getItem(position)

            // 设置选中状态
            val userId = member.user_id
            // Members with a null or empty user_id always show the unselected icon, whatever the
            // set contains.
            val isSelected = !userId.isNullOrEmpty() && selectedIds.contains(userId)
            ivSelect?.setImageResource(
                if (isSelected) R.drawable.ic_member_selected else R.drawable.ic_member_unselected
            )

            // 设置昵称
            tvName?.text = member.displayName

            // 加载头像
            ivAvatar?.let {
                // The default avatar is shown while loading and again if the load fails.
                GlideApp.with(context)
                    .load(member.avatar)
                    .placeholder(R.drawable.default_avatar_ic)
                    .error(R.drawable.default_avatar_ic)
                    .into(it)
            }

            // 点击事件
            itemView.setOnClickListener {
                // The member passed is the one captured when this row was bound.
                onMemberClickListener?.invoke(member)
            }
        }
    }
}
