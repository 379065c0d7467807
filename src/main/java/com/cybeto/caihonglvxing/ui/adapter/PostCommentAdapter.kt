/*
 * Shows a post's comments as one flat RecyclerView list and picks one of two row layouts for each
 * item: a top-level comment when father_comment_id is 0, and a nested reply otherwise.
 * getItemViewType picks the type, onCreateViewHolder builds the matching holder, and each holder's
 * onBindView fills in the avatar, name, verified badge, text with an optional reply prefix, up to
 * three images, and the relative time with a shortened IP location. Taps on a row or its more
 * button go to two optional listeners that the adapter holds and reads at tap time, so a listener
 * set after binding still takes effect. Tapping an image opens an XPopup viewer over the same url
 * list that row shows.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.dynamic.GetPostCommentsApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.util.ImageUtil
import com.cybeto.caihonglvxing.util.TimeUtil
import com.hjq.base.ktx.lazyFindViewById
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import timber.log.Timber

class PostCommentAdapter(context: Context) : AppAdapter<GetPostCommentsApi.Bean>(context) {

    /**
     * These values are returned by getItemViewType and switched on in onCreateViewHolder; any
     * other value falls back to the parent layout.
     */
    companion object {
        private const val VIEW_TYPE_PARENT = 0
        private const val VIEW_TYPE_SUB = 1
    }

    /**
     * Both listeners are read inside the click lambdas rather than captured at bind time, so when
     * one is null its tap does nothing, and replacing it affects rows that are already bound.
     */
    private var onCommentClickListener: OnCommentClickListener? = null
    private var onMoreClickListener: OnMoreClickListener? = null

    fun setOnCommentClickListener(listener: OnCommentClickListener?) {
        onCommentClickListener = listener
    }

    fun setOnMoreClickListener(listener: OnMoreClickListener?) {
        onMoreClickListener = listener
    }

    /**
     * A missing item still gets a valid type (PARENT) instead of failing; otherwise
     * father_comment_id decides the type, e.g. 0 gives 0 (PARENT) and 57 gives 1 (SUB).
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        if (item == null) {
            Log.e("PostCommentAdapter", "getItemViewType - position: $position, item is null")
            return VIEW_TYPE_PARENT
        }
        // 根据 father_comment_id 判断：0 表示顶级，非 0 表示子级
        val viewType = if (item.father_comment_id == 0) {
            VIEW_TYPE_PARENT  // 顶级评论
        } else {
            VIEW_TYPE_SUB     // 子级评论（楼中楼）
        }
        Timber.d("PostCommentAdapter getItemViewType - position: $position, commentId: ${item.id}, father_comment_id: ${item.father_comment_id}, viewType: $viewType (${if (viewType == VIEW_TYPE_PARENT) "PARENT" else "SUB"})")
        
        // 验证：child 必须有 father_comment_id
        if (item.father_comment_id != 0 && viewType != VIEW_TYPE_SUB) {
            Log.e("PostCommentAdapter", "getItemViewType - 错误！father_comment_id != 0 但 viewType 不是 SUB")
        }
        
        return viewType
    }

    /**
     * The type passed here always comes from getItemViewType, and the else branch keeps any
     * unexpected value from leaving the row without a holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppAdapter<GetPostCommentsApi.Bean>.AppViewHolder {
        Timber.d("PostCommentAdapter onCreateViewHolder - viewType: $viewType (${if (viewType == VIEW_TYPE_PARENT) "PARENT" else "SUB"})")
        return when (viewType) {
            VIEW_TYPE_PARENT -> {
                Timber.d("PostCommentAdapter 创建 ParentViewHolder")
                ParentViewHolder()
            }
            VIEW_TYPE_SUB -> {
                Timber.d("PostCommentAdapter 创建 SubViewHolder")
                SubViewHolder()
            }
            else -> {
                Timber.d("PostCommentAdapter 创建默认 ParentViewHolder")
                ParentViewHolder()
            }
        }
    }

    /**
     * Row for top-level comments, built from item_post_comment; every view is looked up lazily and
     * nullable, so each use is null-guarded and a view id missing from the layout just skips that
     * part of binding.
     */
    inner class ParentViewHolder : AppAdapter<GetPostCommentsApi.Bean>.AppViewHolder(R.layout.item_post_comment) {
        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_comment_avatar)
        private val tvUsername: TextView? by lazyFindViewById(R.id.tv_comment_username)
        private val ivVerified: ImageView? by lazyFindViewById(R.id.iv_comment_verified)
        private val tvContent: TextView? by lazyFindViewById(R.id.tv_comment_content)
        private val tvTime: TextView? by lazyFindViewById(R.id.tv_comment_time)
        private val ivMore: ImageView? by lazyFindViewById(R.id.iv_comment_more)
        private val llImages: View? by lazyFindViewById(R.id.ll_comment_images)
        private val ivImage1: ImageView? by lazyFindViewById(R.id.iv_comment_image_1)
        private val ivImage2: ImageView? by lazyFindViewById(R.id.iv_comment_image_2)
        private val ivImage3: ImageView? by lazyFindViewById(R.id.iv_comment_image_3)

        init {
            // 设置 itemView 的 LayoutParams，确保宽度为 MATCH_PARENT
            itemView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }

        /**
         * The steps run in this order: skip if there is no item, force full width on the existing
         * params, queue the width diagnostics, then fill the views through bindComment.
         */
        override fun onBindView(position: Int) {
            val item = getItem(position) ?: return
            Timber.d("PostCommentAdapter ParentViewHolder.onBindView - position: $position, commentId: ${item.id}, father_comment_id: ${item.father_comment_id}")
            // 确保 layoutParams 也设置为 MATCH_PARENT（在 onBindView 时再次确认）
            itemView.layoutParams?.let { params ->
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                itemView.layoutParams = params
                Timber.d("PostCommentAdapter ParentViewHolder - 设置 layoutParams.width = MATCH_PARENT")
            } ?: run {
                Log.e("PostCommentAdapter", "ParentViewHolder - layoutParams 为 null")
            }
            // 诊断：检查实际宽度
            itemView.post {
                Timber.d("PostCommentAdapter ParentViewHolder - itemView paddingStart: ${itemView.paddingStart}px, paddingLeft: ${itemView.paddingLeft}px")
                Timber.d("PostCommentAdapter ParentViewHolder - itemView width: ${itemView.width}px, measuredWidth: ${itemView.measuredWidth}px")
                Timber.d("PostCommentAdapter ParentViewHolder - itemView left: ${itemView.left}px, right: ${itemView.right}px")
                Timber.d("PostCommentAdapter ParentViewHolder - itemView layoutParams width: ${itemView.layoutParams?.width}")
                val parent = itemView.parent as? ViewGroup
                Timber.d("PostCommentAdapter ParentViewHolder - parent width: ${parent?.width ?: 0}px, measuredWidth: ${parent?.measuredWidth ?: 0}px")
                Timber.d("PostCommentAdapter ParentViewHolder - parent padding: ${parent?.paddingLeft ?: 0}px, ${parent?.paddingRight ?: 0}px")
                val recyclerView = parent?.parent as? RecyclerView
                Timber.d("PostCommentAdapter ParentViewHolder - RecyclerView width: ${recyclerView?.width ?: 0}px")
            }
            bindComment(item, false)
        }

        /**
         * Every view gets a value on both branches (empty string, GONE, plain content), so a
         * recycled holder keeps nothing from the comment it showed before.
         */
        private fun bindComment(item: GetPostCommentsApi.Bean, isSub: Boolean) {
            // 头像（半径8dp）
            ivAvatar?.let { avatar ->
                GlideApp.with(context)
                    .load(item.avatar)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .transform(
                        MultiTransformation(
                            CenterCrop(),
                            RoundedCorners(dp2px(8))  // 8dp半径
                        )
                    )
                    .into(avatar)
                // The lambda captures this bind's item, so after recycling, a tap opens the
                // profile of the comment now shown, with user_id passed as a string.
                avatar.setOnClickListener {
                    OtherProfileActivity.start(context, item.user_id.toString())
                }
            }

            // 用户名
            tvUsername?.text = item.username ?: ""

            // 认证标识
            ivVerified?.visibility = if (item.is_verified) View.VISIBLE else View.GONE

            // 评论内容
            val content = item.content ?: ""
            // A non-empty nickname adds a reply prefix, e.g. nickname "abc" and content "hi" give
            // "回复 abc: hi"; a null content becomes "" before the prefix is added.
            if (!item.reply_to_nickname.isNullOrEmpty()) {
                tvContent?.text = "回复 ${item.reply_to_nickname}: $content"
            } else {
                tvContent?.text = content
            }

            // 图片（评论图，点击查看大图）
            bindCommentImages(llImages, listOf(ivImage1, ivImage2, ivImage3), item.image_url_arr)

            // 时间 + IP属地
            val timeText = TimeUtil.getRelativeTime(item.created_at)
            // For example ip_location "中国 广东 深圳" becomes "深圳" and the line reads "<relative time>
            // · 深圳"; when the location formats to "" only the time is shown, with no separator.
            val ipLocation = formatIpLocation(item.ip_location)
            tvTime?.text = if (ipLocation.isNotEmpty()) "$timeText · $ipLocation" else timeText

            // 更多按钮
            ivMore?.setOnClickListener {
                onMoreClickListener?.onMoreClick(item)
            }

            // 点击评论（用于回复）
            itemView.setOnClickListener {
                onCommentClickListener?.onCommentClick(item)
            }
        }

        /**
         * Converts dp to pixels by scaling with screen density and adding 0.5 so the result rounds
         * to nearest, e.g. 6dp at density 2.75 is 16.5 + 0.5 = 17px.
         */
        private fun dp2px(dp: Int): Int {
            val scale = context.resources.displayMetrics.density
            return (dp * scale + 0.5f).toInt()
        }
    }

    /**
     * Row for nested replies, built from item_post_comment_sub; binding matches ParentViewHolder
     * except for a 6dp avatar corner radius and the recreation of layout params when there are
     * none.
     */
    inner class SubViewHolder : AppAdapter<GetPostCommentsApi.Bean>.AppViewHolder(R.layout.item_post_comment_sub) {
        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_comment_avatar)
        private val tvUsername: TextView? by lazyFindViewById(R.id.tv_comment_username)
        private val ivVerified: ImageView? by lazyFindViewById(R.id.iv_comment_verified)
        private val tvContent: TextView? by lazyFindViewById(R.id.tv_comment_content)
        private val tvTime: TextView? by lazyFindViewById(R.id.tv_comment_time)
        private val ivMore: ImageView? by lazyFindViewById(R.id.iv_comment_more)
        private val llImages: View? by lazyFindViewById(R.id.ll_comment_images)
        private val ivImage1: ImageView? by lazyFindViewById(R.id.iv_comment_image_1)
        private val ivImage2: ImageView? by lazyFindViewById(R.id.iv_comment_image_2)
        private val ivImage3: ImageView? by lazyFindViewById(R.id.iv_comment_image_3)

        init {
            // 设置 itemView 的 LayoutParams，确保宽度为 MATCH_PARENT
            itemView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }

        override fun onBindView(position: Int) {
            val item = getItem(position) ?: return
            Timber.d("PostCommentAdapter SubViewHolder.onBindView - position: $position, commentId: ${item.id}, father_comment_id: ${item.father_comment_id}")
            // 确保 layoutParams 也设置为 MATCH_PARENT（在 onBindView 时再次确认）
            itemView.layoutParams?.let { params ->
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                itemView.layoutParams = params
                Timber.d("PostCommentAdapter SubViewHolder - 设置 layoutParams.width = MATCH_PARENT")
            } ?: run {
                Log.e("PostCommentAdapter", "SubViewHolder - layoutParams 为 null，创建新的 layoutParams")
                itemView.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
            }
            // 诊断：检查实际宽度和字体大小
            itemView.post {
                Timber.d("PostCommentAdapter SubViewHolder - itemView paddingStart: ${itemView.paddingStart}px, paddingLeft: ${itemView.paddingLeft}px")
                Timber.d("PostCommentAdapter SubViewHolder - itemView width: ${itemView.width}px, measuredWidth: ${itemView.measuredWidth}px")
                Timber.d("PostCommentAdapter SubViewHolder - itemView left: ${itemView.left}px, right: ${itemView.right}px")
                Timber.d("PostCommentAdapter SubViewHolder - itemView layoutParams width: ${itemView.layoutParams?.width}")
                val parent = itemView.parent as? ViewGroup
                Timber.d("PostCommentAdapter SubViewHolder - parent width: ${parent?.width ?: 0}px, measuredWidth: ${parent?.measuredWidth ?: 0}px")
                Timber.d("PostCommentAdapter SubViewHolder - parent padding: ${parent?.paddingLeft ?: 0}px, ${parent?.paddingRight ?: 0}px")
                val recyclerView = parent?.parent as? RecyclerView
                Timber.d("PostCommentAdapter SubViewHolder - RecyclerView width: ${recyclerView?.width ?: 0}px")
                // 诊断头像尺寸和字体大小
                ivAvatar?.let { avatar ->
                    Timber.d("PostCommentAdapter SubViewHolder - avatar width: ${avatar.width}px, height: ${avatar.height}px")
                    Timber.d("PostCommentAdapter SubViewHolder - avatar layoutParams width: ${avatar.layoutParams?.width}, height: ${avatar.layoutParams?.height}")
                }
                tvUsername?.let { username ->
                    Timber.d("PostCommentAdapter SubViewHolder - username textSize: ${username.textSize}px, text: ${username.text}")
                }
            }
            bindComment(item, true)
        }

        /**
         * Same field-by-field binding as the parent row, so a change to one usually has to be made
         * in both holders.
         */
        private fun bindComment(item: GetPostCommentsApi.Bean, isSub: Boolean) {
            // 头像（半径6dp）
            ivAvatar?.let { avatar ->
                GlideApp.with(context)
                    .load(item.avatar)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .transform(
                        MultiTransformation(
                            CenterCrop(),
                            RoundedCorners(dp2px(6))  // 6dp半径
                        )
                    )
                    .into(avatar)
                avatar.setOnClickListener {
                    OtherProfileActivity.start(context, item.user_id.toString())
                }
            }

            // 用户名
            tvUsername?.text = item.username ?: ""

            // 认证标识
            ivVerified?.visibility = if (item.is_verified) View.VISIBLE else View.GONE

            // 评论内容
            val content = item.content ?: ""
            if (!item.reply_to_nickname.isNullOrEmpty()) {
                tvContent?.text = "回复 ${item.reply_to_nickname}: $content"
            } else {
                tvContent?.text = content
            }

            // 图片（评论图，点击查看大图）
            bindCommentImages(llImages, listOf(ivImage1, ivImage2, ivImage3), item.image_url_arr)

            // 时间 + IP属地
            val timeText = TimeUtil.getRelativeTime(item.created_at)
            val ipLocation = formatIpLocation(item.ip_location)
            tvTime?.text = if (ipLocation.isNotEmpty()) "$timeText · $ipLocation" else timeText

            // 更多按钮
            ivMore?.setOnClickListener {
                onMoreClickListener?.onMoreClick(item)
            }

            // 点击评论（用于回复）
            itemView.setOnClickListener {
                onCommentClickListener?.onCommentClick(item)
            }
        }

        private fun dp2px(dp: Int): Int {
            val scale = context.resources.displayMetrics.density
            return (dp * scale + 0.5f).toInt()
        }
    }

    /**
     * Shortens a location for display by removing every "中国 " and, when a single space splits the
     * rest into two parts, keeping the second: "广东 深圳" gives "深圳", "北京" stays "北京", and three
     * parts such as "a b c" are returned whole. A trailing space, as in "广东 ", splits into two
     * parts with an empty second part, so the result is "".
     */
    private fun formatIpLocation(ipLocation: String?): String {
        if (ipLocation.isNullOrEmpty()) return ""
        // IP属地格式：广东 深圳，我们只显示城市名（去掉"中国 "前缀，如果有的话）
        var location = ipLocation
        if (location.contains("中国 ")) {
            location = location.replace("中国 ", "")
        }
        // 分割后两部分时取第二部分（城市名）
        val parts = location.split(" ")
        return if (parts.size == 2) {
            parts[1]  // 城市名
        } else if (parts.size == 1) {
            parts[0]
        } else {
            location
        }
    }

    /**
     * 评论图片：最多3张，单张160dp高、多张90dp高、间距6dp；点击进入预览
     */
    private fun bindCommentImages(
        container: View?,
        imageViews: List<ImageView?>,
        imageUrls: List<String>?
    ) {
        // Blank urls are dropped before the cap of three, so ["", "a", "b", "c", "d"] keeps a, b,
        // c; a null list counts as empty. With no container, nothing is changed.
        val urls = imageUrls?.filter { it.isNotBlank() }?.take(3) ?: emptyList()
        if (container == null) return
        // With no images, the container and all three slots are hidden, so a recycled row drops
        // the previous comment's pictures.
        if (urls.isEmpty()) {
            container.visibility = View.GONE
            imageViews.forEach { iv -> iv?.visibility = View.GONE }
            return
        }
        container.visibility = View.VISIBLE
        // One image gets a 160dp tall slot and a 720-wide thumbnail; two or three get 90dp slots
        // and 360-wide thumbnails.
        val isSingle = urls.size == 1
        val heightDp = if (isSingle) 160 else 90
        val heightPx = dp2px(heightDp)
        val spacingPx = dp2px(6)  // 6dp间距
        imageViews.forEachIndexed { index, iv ->
            if (iv == null) return@forEachIndexed
            if (index < urls.size) {
                // Height and margin are set on every bind because slots are reused across comments
                // with different image counts.
                val lp = iv.layoutParams
                lp.height = heightPx
                if (lp is ViewGroup.MarginLayoutParams) {
                    // Only the last shown image has no end margin, so gaps appear only between
                    // images: with two urls, slot 0 gets 6dp, slot 1 gets 0 and slot 2 is hidden.
                    lp.marginEnd = if (index == urls.size - 1) 0 else spacingPx
                }
                iv.layoutParams = lp
                iv.visibility = View.VISIBLE
                val url = urls[index]
                // Only the displayed thumbnail uses the resized url; the preview below gets the
                // filtered full urls.
                val displayUrl = if (isSingle) {
                    ImageUtil.thumbnailImageUrlWithWidth(url, 720)
                } else {
                    ImageUtil.thumbnailImageUrlWithWidth(url, 360)
                }
                GlideApp.with(context)
                    .load(displayUrl)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .transform(MultiTransformation(CenterCrop(), RoundedCorners(dp2px(6))))
                    .into(iv)
                // The viewer gets the whole list and this slot's index, so it opens on the tapped
                // image and can page through the others.
                iv.setOnClickListener { showImagePreview(iv, urls, index) }
            } else {
                // Clearing the listener as well as hiding the slot keeps a reused view from
                // opening the previous comment's images.
                iv.visibility = View.GONE
                iv.setOnClickListener(null)
            }
        }
    }

    /**
     * 使用 XPopup 显示图片预览功能
     */
    private fun showImagePreview(srcView: ImageView, imageUrls: List<String>, position: Int) {
        // The cast is unchecked because of type erasure; the list holds only Strings, and the
        // viewer's parameter type accepts Any. The empty lambda fills the viewer's source-view
        // update callback with a no-op, and SmartGlideImageLoader loads the full images.
        @Suppress("UNCHECKED_CAST")
        XPopup.Builder(context)
            .asImageViewer(
                srcView,
                position,
                imageUrls.toMutableList() as MutableList<Any>,
                { _, _ -> },
                SmartGlideImageLoader()
            )
            .show()
    }

    /**
     * Adapter-level conversion with the same rounding, used for image heights, gaps and image
     * corner radii; the holders use their own copies for avatar corners.
     */
    private fun dp2px(dp: Int): Int {
        val scale = context.resources.displayMetrics.density
        return (dp * scale + 0.5f).toInt()
    }

    /**
     * Declared as fun interface so callers can pass a Kotlin lambda, e.g.
     * setOnCommentClickListener { comment -> … }; it receives the comment of the row that was
     * tapped.
     */
    fun interface OnCommentClickListener {
        fun onCommentClick(comment: GetPostCommentsApi.Bean)
    }

    /**
     * Called with the bound comment when that row's more icon is tapped; it can also be set with a
     * lambda.
     */
    fun interface OnMoreClickListener {
        fun onMoreClick(comment: GetPostCommentsApi.Bean)
    }
}
