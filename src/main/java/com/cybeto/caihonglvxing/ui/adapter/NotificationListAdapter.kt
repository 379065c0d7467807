/*
 * Binds notification records into list rows showing the sender's avatar and name, a
 * follow-relation label, the content, the creation time, and a background that marks the row as
 * read or unread. Anonymous notifications replace the sender with a fixed image and name. Each
 * branch sets its views explicitly, so a reused row does not keep values from the previous item.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.chat.GetNotificationListApi
import com.cybeto.caihonglvxing.util.ColorUtils
import com.hjq.base.ktx.lazyFindViewById

/**
 * Notification list adapter
 */
class NotificationListAdapter(context: Context) : AppAdapter<GetNotificationListApi.Bean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_notification) {

        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_avatar)
        private val tvName: TextView? by lazyFindViewById(R.id.tv_name)
        private val tvRelation: TextView? by lazyFindViewById(R.id.tv_relation)
        private val tvContent: TextView? by lazyFindViewById(R.id.tv_content)
        private val tvTime: TextView? by lazyFindViewById(R.id.tv_time)

        override fun onBindView(position: Int) {
            val item = getItem(position)

            // Avatar
            if (item.anonymous == true) {
                // Clearing Glide's request for this view first stops an earlier avatar load from
                // finishing and replacing the anonymous image.
                ivAvatar?.let { Glide.with(context).clear(it) }
                ivAvatar?.setImageResource(R.drawable.anonymous_big)
                tvName?.text = "匿名用户"
            } else {
                Glide.with(context)
                    .load(item.sender_avatar)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .circleCrop()
                    .into(ivAvatar!!)
                // A circle-cropped sender avatar, with the placeholder shown while loading and on
                // error.
                tvName?.text = item.sender_name
            }

            // Relation label
            if (item.isMutual == true) {
                // The flags are checked in priority order, so mutual wins over the other two, and
                // the label is hidden only when none of them is true.
                tvRelation?.visibility = View.VISIBLE
                tvRelation?.text = "互相关注"
            } else if (item.isFollowed == true) {
                tvRelation?.visibility = View.VISIBLE
                tvRelation?.text = "你的粉丝"
            } else if (item.isFollowing == true) {
                tvRelation?.visibility = View.VISIBLE
                tvRelation?.text = "你的关注"
            } else {
                tvRelation?.visibility = View.GONE
            }

            // Content
            tvContent?.text = item.content

            // Time
            tvTime?.text = item.created_at

            // Read status
            if (item.read == true) {
                // Read rows get the base background and unread rows the secondary one, and both
                // branches set it so recycled rows switch correctly.
                itemView.setBackgroundColor(ColorUtils.getBgColor(context))
            } else {
                itemView.setBackgroundColor(ColorUtils.getSecondBgColor(context))
            }
        }
    }
}
