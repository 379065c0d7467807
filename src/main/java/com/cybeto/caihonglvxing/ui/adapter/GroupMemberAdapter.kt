/*
 * Binds group member cells with the member's avatar and displayName. A bean with user_id null and
 * role -1 is treated as the invite cell and drawn with a plus icon and the label "邀请" instead.
 */
package com.cybeto.caihonglvxing.ui.adapter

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
 * 群成员适配器
 */
class GroupMemberAdapter(context: Context) : AppAdapter<GroupMemberBean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return MemberViewHolder()
    }

    inner class MemberViewHolder : AppAdapter<GroupMemberBean>.AppViewHolder(
        R.layout.item_group_member
    ) {

        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_member_avatar)
        private val tvName: TextView? by lazyFindViewById(R.id.tv_member_name)

        override fun onBindView(position: Int) {
            val item = getItem(position)

            // 判断是否为"邀请"按钮 (user_id == null && role == -1)
            if (item.user_id == null && item.role == -1) {
                // 显示加号图标
                ivAvatar?.let { GlideApp.with(context).clear(it) }
                // Set after the Glide clear just above, so a request started for this recycled
                // view's earlier member cannot later overwrite the plus icon.
                ivAvatar?.setImageResource(R.drawable.add_pic_ios)
                tvName?.text = "邀请"
            } else {
                // 显示成员头像
                GlideApp.with(context)
                    .load(item.avatar)
                    .placeholder(R.drawable.default_avatar_ic)
                    .into(ivAvatar!!)

                // The avatar shows default_avatar_ic while it loads.
                tvName?.text = item.displayName
            }
        }
    }
}
