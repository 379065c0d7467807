/*
 * Renders each dynamic-list bean as a card of varying height. Each card shows a cover image, the
 * content text, the author's avatar and nickname, and the like state and count. The cover is the
 * first entry of image_url_arr, or cover_url when there are no images; only the cover_url case
 * shows the video icon. The cover's height comes from the bean's image_width/image_height scaled
 * to the card's measured width, and is deferred with post when the card has no width yet. Avatar
 * and like taps go to optional listeners that are read at tap time, so the setters can be called
 * before or after binding.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.dynamic.GetDynamicListApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.hjq.base.ktx.lazyFindViewById

class DynamicWaterfallAdapter(context: Context) :
    AppAdapter<GetDynamicListApi.Bean>(context) {

    /**
     * Both listeners are read when a click happens, not at bind time, so replacing one also
     * affects rows already on screen; while one is null, its clicks do nothing.
     */
    private var onAvatarClickListener: OnAvatarClickListener? = null
    private var onLikeClickListener: OnLikeClickListener? = null

    fun interface OnAvatarClickListener {
        fun onAvatarClick(userId: String)
    }

    fun interface OnLikeClickListener {
        /**
         * position is the adapter position captured when the row was bound, not looked up again at
         * click time.
         */
        fun onLikeClick(item: GetDynamicListApi.Bean, position: Int)
    }

    fun setOnAvatarClickListener(listener: OnAvatarClickListener?) {
        this.onAvatarClickListener = listener
    }

    fun setOnLikeClickListener(listener: OnLikeClickListener?) {
        this.onLikeClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel, e.g. 8dp at density
     * 2.75 gives 22.0 + 0.5 = 22.5, which becomes 22.
     */
    private fun dp2px(dp: Int): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    private fun applyCoverHeight(coverView: ImageView?, itemView: View, item: GetDynamicListApi.Bean) {
        if (coverView == null) return
        // A missing dimension falls back to the other one, which gives a square ratio. For
        // example, image_width null and image_height 600 gives w = h = 600. If both are missing,
        // the ratio is 1:1.
        val w = item.image_width ?: item.image_height ?: 1
        val h = item.image_height ?: item.image_width ?: 1
        // Guards the division below; with a non-positive width the cover keeps whatever height its
        // layout params already had.
        if (w <= 0) return

        val minHeight = dp2px(80)
        val maxHeight = dp2px(250)

        // 按卡片宽度和图片宽高比计算封面高度，限制在最小/最大高度之间
        val applyAndUpdate: () -> Unit = {
            val cardWidth = itemView.width
            if (cardWidth <= 0) {
                // 宽度还没布局好，不做处理
                Unit
            } else {
                // Integer math, multiplying before dividing. Example at density 2 (min 160px, max
                // 500px): card 500px, image 1000x1500 gives 750, clamped to 500; image 1000x200
                // gives 100, raised to 160.
                val calcHeight = cardWidth * h / w
                val finalHeight = calcHeight.coerceIn(minHeight, maxHeight)

                // Existing FrameLayout params are reused and edited; any other params type is
                // replaced with new FrameLayout params.
                val lp = coverView.layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    finalHeight
                )
                lp.height = finalHeight
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT
                coverView.layoutParams = lp
            }
        }

        // A recycled card is usually already measured, so the height is set immediately. A new
        // card is handled after its layout pass via post, and the posted lambda does nothing if
        // the width is still 0 then.
        if (itemView.width > 0) {
            applyAndUpdate()
        } else {
            itemView.post { applyAndUpdate() }
        }
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_dynamic_waterfall) {

        private val ivCover: ImageView? by lazyFindViewById(R.id.iv_dynamic_waterfall_cover)
        private val ivVideoIcon: ImageView? by lazyFindViewById(R.id.iv_dynamic_waterfall_video_icon)
        private val tvContent: TextView? by lazyFindViewById(R.id.tv_dynamic_waterfall_content)
        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_dynamic_waterfall_avatar)
        private val tvNickname: TextView? by lazyFindViewById(R.id.tv_dynamic_waterfall_nickname)
        private val ivLike: ImageView? by lazyFindViewById(R.id.iv_dynamic_waterfall_like)
        private val tvLikeCount: TextView? by lazyFindViewById(R.id.tv_dynamic_waterfall_like_count)
        private val llLikeContainer: LinearLayout? by lazyFindViewById(R.id.ll_dynamic_waterfall_like)

        override fun onBindView(position: Int) {
            // With no item at this position the whole bind is skipped, leaving the views as they
            // were.
            val item = getItem(position) ?: return

            // ===== 封面图（图片和视频共用 ImageView）=====
            val coverUrl = item.image_url_arr?.takeIf { it.isNotEmpty() }?.first() ?: item.cover_url?.takeIf { it.isNotEmpty() }
            // Images take priority: a bean with both images and cover_url is treated as an image
            // post, so the video icon appears only when image_url_arr is null or empty and
            // cover_url is set.
            val isVideo = item.image_url_arr.isNullOrEmpty() && !item.cover_url.isNullOrEmpty()

            if (!coverUrl.isNullOrEmpty()) {
                ivCover?.visibility = View.VISIBLE
                ivVideoIcon?.visibility = if (isVideo) View.VISIBLE else View.GONE

                val cornerRadiusPx = dp2px(8)
                ivCover?.let { iv ->
                    GlideApp.with(context)
                        .load(coverUrl)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .transform(
                            MultiTransformation(
                                CenterCrop(),
                                RoundedCorners(cornerRadiusPx)
                            )
                        )
                        .into(iv)
                }

                // ✅ 根据图片原始宽高比动态设置封面高度
                applyCoverHeight(ivCover, itemView, item)
            } else {
                // Hides the video icon as well, so a recycled card from a video post does not show
                // a stray icon without a cover.
                ivCover?.visibility = View.GONE
                ivVideoIcon?.visibility = View.GONE
            }

            // ===== 动态内容文字 =====
            val content = item.content
            if (!content.isNullOrEmpty()) {
                tvContent?.visibility = View.VISIBLE
                // Both visibility and text are set on every bind because the views are recycled.
                tvContent?.text = item.content
            } else {
                tvContent?.visibility = View.GONE
            }

            // ===== 头像 =====
            ivAvatar?.let { iv ->
                val cornerRadiusPx = dp2px(12)
                // The avatar uses a 12dp corner radius, versus 8dp for the cover, with the same
                // placeholder on loading and on error.
                GlideApp.with(context)
                    .load(item.avatar)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .transform(
                        MultiTransformation(
                            CenterCrop(),
                            RoundedCorners(cornerRadiusPx)
                        )
                    )
                    .into(iv)

                // Re-set on every bind so a tap reports the user_id of the item currently shown,
                // not one from an earlier bind of this recycled view.
                iv.setOnClickListener {
                    onAvatarClickListener?.onAvatarClick(item.user_id)
                }
            }

            // ===== 昵称 =====
            tvNickname?.text = item.username ?: ""

            // ===== 点赞状态 =====
            ivLike?.setImageResource(
                if (item.is_liked) R.drawable.like_red else R.drawable.like
            )

            // ===== 点赞数 =====
            tvLikeCount?.text = if (item.like_count > 0) item.like_count.toString() else ""

            // ===== 点赞事件 =====
            llLikeContainer?.setOnClickListener {
                // The item and the position are captured by this lambda at bind time.
                onLikeClickListener?.onLikeClick(item, position)
            }
        }
    }
}
