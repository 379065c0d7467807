/*
 * Binds the current user's comment list: each recycled row shows the commenter's circular avatar,
 * name, a relative time, the comment text and, when present, the first image of the commented post
 * with rounded corners. The adapter only creates holders. The data flow happens in
 * ViewHolder.onBindView, which fetches the bean for the position and fills the row's views, so
 * each bind must reset any state left by the previous item.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.user.GetMyCommentApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.util.TimeUtil
import com.hjq.base.ktx.lazyFindViewById

class MyCommentAdapter(context: Context) : AppAdapter<GetMyCommentApi.Bean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_my_comment) {
        /**
         * Views are nullable, so each bind step below is skipped silently when the inflated layout
         * has no view with that id.
         */
        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_avatar)
        private val tvNickname: TextView? by lazyFindViewById(R.id.tv_nickname)
        private val tvTime: TextView? by lazyFindViewById(R.id.tv_time)
        private val tvContent: TextView? by lazyFindViewById(R.id.tv_content)
        private val ivPostImage: ImageView? by lazyFindViewById(R.id.iv_post_image)

        override fun onBindView(position: Int) {
            val item = getItem(position) ?: return

            ivAvatar?.let {
                GlideApp.with(context)
                    .load(item.avatar)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .circleCrop()
                    .into(it)
            }

            tvNickname?.text = item.username ?: ""
            tvTime?.text = TimeUtil.getRelativeTime(item.created_at)
            tvContent?.text = item.content ?: ""

            // 加载帖子首图
            if (!item.post_first_image_url.isNullOrEmpty()) {
                ivPostImage?.visibility = View.VISIBLE
                ivPostImage?.let {
                    GlideApp.with(context)
                        .load(item.post_first_image_url)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .transform(MultiTransformation(CenterCrop(), RoundedCorners(dp2px(8))))
                        .into(it)
                }
            } else {
                ivPostImage?.visibility = View.GONE
            }
        }

        /**
         * Converts dp to pixels, rounding to the nearest pixel. For example, 8 dp at density 2.7
         * gives 21.6 + 0.5 = 22.1, which truncates to 22.
         */
        private fun dp2px(dp: Int): Int {
            val density = context.resources.displayMetrics.density
            return (dp * density + 0.5f).toInt()
        }
    }
}
