/*
 * Shows activity status records as read-only rows with avatar, username, creation time and content
 * text. The ViewHolder gets the bean at its position, loads a circular avatar with Glide or falls
 * back to the default image, and fills the three text fields. There are no click callbacks.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.activity.GetActivityStatusRecordsApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.hjq.base.ktx.lazyFindViewById

class ActivityStatusRecordAdapter(context: Context) :
    AppAdapter<GetActivityStatusRecordsApi.Bean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<GetActivityStatusRecordsApi.Bean>.AppViewHolder(R.layout.item_activity_status_record) {

        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_avatar)
        private val tvUsername: TextView? by lazyFindViewById(R.id.tv_username)
        private val tvCreateTime: TextView? by lazyFindViewById(R.id.tv_create_time)
        private val tvContent: TextView? by lazyFindViewById(R.id.tv_content)

        override fun onBindView(position: Int) {
            val item = getItem(position) ?: return

            // 加载头像
            item.avatar?.let { avatarUrl ->
                GlideApp.with(context)
                    .load(avatarUrl)
                    .placeholder(R.drawable.default_avatar)
                    .circleCrop()
                    .into(ivAvatar!!)
            } ?: run {
                // Cancels any Glide load still pending for this recycled view, so an earlier
                // item's avatar cannot replace the default image.
                ivAvatar?.let { GlideApp.with(context).clear(it) }
                ivAvatar?.setImageResource(R.drawable.default_avatar)
            }

            // Null fields become empty strings, so a recycled row never keeps text from the item
            // it showed before.
            tvUsername?.text = item.username ?: ""
            tvCreateTime?.text = item.created_at ?: ""
            tvContent?.text = item.content ?: ""
        }
    }
}
