/*
 * Shows a feed of posts, one row per GetDynamicListApi.Bean, with avatar, nickname, relative time,
 * text, an optional activity link, media, location and like/comment counts. In onBindView, each
 * media block is rebuilt inside a FrameLayout. renderVideoCover or renderImages sizes the block
 * and places children through createImageView using absolute margins, then sets the container's
 * height to fit. Taps on the avatar and the like area go to the listeners stored through the two
 * setters. Taps on images open an XPopup viewer, and the play button opens VideoPlayerActivity.
 * ImageItemDecoration and ImageAdapter hold a RecyclerView grid form of the same sizing rules,
 * with their own state that must be set before binding.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.dynamic.GetDynamicListApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.ui.activity.act.ActivityDetailActivity
import com.cybeto.caihonglvxing.ui.activity.post.VideoPlayerActivity
import com.cybeto.caihonglvxing.util.ImageUtil
import com.hjq.base.ktx.lazyFindViewById
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener
import com.lxj.xpopup.util.SmartGlideImageLoader
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Every row uses the single ViewHolder type below, and the Glide loads and dp conversions all use
 * the adapter's context.
 */
class DynamicAdapter(context: Context) : AppAdapter<GetDynamicListApi.Bean>(context) {

    /**
     * Both listeners are read when the tap happens, not when the row is bound, so a listener set
     * after binding still receives taps; while either is null, that tap does nothing.
     */
    private var onLikeClickListener: OnLikeClickListener? = null
    private var onAvatarClickListener: OnAvatarClickListener? = null

    /**
     * Replaces any earlier listener; passing null turns off like taps for all rows.
     */
    fun setOnLikeClickListener(listener: OnLikeClickListener?) {
        this.onLikeClickListener = listener
    }

    fun setOnAvatarClickListener(listener: OnAvatarClickListener?) {
        this.onAvatarClickListener = listener
    }

    /**
     * viewType is ignored, so every row inflates item_dynamic_list.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    /**
     * Views are looked up by id on first access and may be null, so each use goes through ?. and a
     * missing view is skipped instead of failing the bind.
     */
    inner class ViewHolder : AppViewHolder(R.layout.item_dynamic_list) {

        private val ivAvatar by lazyFindViewById<ImageView>(R.id.iv_dynamic_avatar)
        private val tvNickname by lazyFindViewById<TextView>(R.id.tv_dynamic_nickname)
        private val ivVerified by lazyFindViewById<ImageView>(R.id.iv_dynamic_verified)
        private val tvTime by lazyFindViewById<TextView>(R.id.tv_dynamic_time)
        private val tvContent by lazyFindViewById<TextView>(R.id.tv_dynamic_content)
        private val llActivityTitle by lazyFindViewById<LinearLayout>(R.id.ll_dynamic_activity_title)
        private val tvActivityTitle by lazyFindViewById<TextView>(R.id.tv_dynamic_activity_title)
        private val flImages by lazyFindViewById<FrameLayout>(R.id.fl_dynamic_images)

        private val llLocationContainer by lazyFindViewById<LinearLayout>(R.id.ll_dynamic_location_container)
        private val tvLocation by lazyFindViewById<TextView>(R.id.tv_dynamic_location)
        private val flLikeContainer by lazyFindViewById<View>(R.id.fl_dynamic_like_container)
        private val ivLike by lazyFindViewById<ImageView>(R.id.iv_dynamic_like)
        private val tvLikeCount by lazyFindViewById<TextView>(R.id.tv_dynamic_like_count)
        private val ivComment by lazyFindViewById<ImageView>(R.id.iv_dynamic_comment)
        private val tvCommentCount by lazyFindViewById<TextView>(R.id.tv_dynamic_comment_count)

        override fun onBindView(position: Int) {
            // If getItem returns null, the method returns before touching any view.
            val item = getItem(position) ?: return

            // 用户头像
            ivAvatar?.let {
                // The radius comes from AppUtils.dp2px with 12. CenterCrop runs before
                // RoundedCorners, so the corners are cut on the cropped bitmap that is actually
                // shown.
                val radius = AppUtils.dp2px(context, 12f)
                GlideApp.with(context)
                    .load(item.avatar)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .transform(MultiTransformation(CenterCrop(), RoundedCorners(radius)))
                    .into(it)
                
                // 头像点击事件
                it.setOnClickListener {
                    // The item captured here is the one bound in this call, so the user_id passed
                    // matches what the row shows.
                    onAvatarClickListener?.onAvatarClick(item.user_id)
                }
            }

            // 用户昵称
            tvNickname?.text = item.username ?: ""

            // 时间（转换为相对时间）
            tvTime?.text = getRelativeTime(item.created_at)

            // 帖子内容
            tvContent?.text = item.content ?: ""
            // Null and empty content both hide the text view, so an empty post leaves no blank
            // line.
            tvContent?.visibility = if (item.content.isNullOrEmpty()) View.GONE else View.VISIBLE

            // 活动标题（根据是否有活动ID和标题来判断是否显示）
            if (!item.activity_id.isNullOrEmpty() && !item.activity_title.isNullOrEmpty()) {
                // The row shows only when both the activity id and title are non-empty.
                tvActivityTitle?.text = "活动名称：${item.activity_title}"
                llActivityTitle?.visibility = View.VISIBLE
                
                // 添加点击事件跳转到活动详情
                llActivityTitle?.setOnClickListener {
                    try {
                        // A non-numeric id such as "abc" gives null from toIntOrNull, and the tap
                        // then does nothing. Any exception thrown while starting the activity is
                        // logged rather than propagated.
                        val activityId = item.activity_id?.toIntOrNull()
                        if (activityId != null) {
                            ActivityDetailActivity.start(context, activityId)
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("DynamicAdapter", "跳转活动详情失败", e)
                    }
                }
            } else {
                // Holders are recycled, so the listener is cleared as well as hidden; otherwise a
                // row that once showed an activity would keep that old click target.
                llActivityTitle?.visibility = View.GONE
                llActivityTitle?.setOnClickListener(null)
            }

            // 图片或视频（优先判断视频）
            if (!item.video_url.isNullOrEmpty()) {
                flImages?.visibility = View.VISIBLE
                // A recycled FrameLayout still holds the children built for the previous item, so
                // it is emptied before new media is added.
                flImages?.removeAllViews()
                renderVideoCover(flImages, item.cover_url, item.image_width, item.image_height, item.video_url)
            } else if (!item.image_url_arr.isNullOrEmpty()) {
                flImages?.visibility = View.VISIBLE
                flImages?.removeAllViews()
                renderImages(flImages, item.image_url_arr, item.image_width, item.image_height)
            } else {
                // Children are left in place here and are cleared the next time this holder shows
                // media.
                flImages?.visibility = View.GONE
            }

            // 位置逻辑：根据 location_visibility 显示
            val visibility = item.location_visibility ?: 1
            // Mode 0 hides the location. Mode 1 shows city, falling back to location. Every other
            // value combines city and address, for example city "A" with address "B" gives "A B",
            // city "A" with empty address gives "A", and both empty falls back to location.
            val displayLocation = when (visibility) {
                0 -> ""
                1 -> item.city ?: item.location ?: ""
                else -> {
                    val city = item.city ?: ""
                    val address = item.address ?: ""
                    if (city.isNotEmpty() && address.isNotEmpty()) "$city $address" else if (city.isNotEmpty()) city else if (address.isNotEmpty()) address else item.location ?: ""
                }
            }

            // An empty result hides the whole container, including any icon in it.
            if (displayLocation.isNotEmpty()) {
                tvLocation?.text = displayLocation
                llLocationContainer?.visibility = View.VISIBLE
            } else {
                llLocationContainer?.visibility = View.GONE
            }

            // 点赞数
            tvLikeCount?.text = if (item.like_count > 0) item.like_count.toString() else ""

            // 评论数
            tvCommentCount?.text = if (item.comment_count > 0) item.comment_count.toString() else ""

            // 点赞图标状态
            ivLike?.setImageResource(
                if (item.is_liked) R.drawable.like_red else R.drawable.like
            )

            // 评论图标
            ivComment?.setImageResource(R.drawable.comment)

            // 点赞点击事件
            flLikeContainer?.setOnClickListener {
                // position is the value given to this bind and is not re-read when the tap
                // happens.
                onLikeClickListener?.onLikeClick(item, position)
            }
        }
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel; for example 10dp at density 2.75
     * gives 27.5 + 0.5 = 28px.
     */
    private fun dp2px(dp: Int): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    /**
     * Lays out images by hand as absolutely positioned children of the FrameLayout, then sets the
     * container height to cover them. The branches are count 1, 2 and 4, and every other count
     * uses the three-column grid.
     */
    private fun renderImages(container: FrameLayout?, urls: List<String>?, width: Int?, height: Int?) {
        if (container == null || urls.isNullOrEmpty()) return
        val count = urls.size
        
        // 根据图片数量计算容器大小（dp -> px）
        // 单图：与视频封面同尺寸（宽280dp 或 200dp，保持比例，最大高320dp）
        // 2图：Item 120dp×120dp，间距10dp
        // 4图：Item 100dp×100dp，2列布局，间距10dp
        // 多图：Item 90dp×90dp，3列布局，间距10dp
        when (count) {
            1 -> {
                // 单图：尺寸逻辑与视频封面完全一致，依据图片宽高决定，并限制最大高度320dp
                val maxWidth = 280   // dp，与视频封面一致
                val baseWidth = 200  // dp，与视频封面一致
                // Landscape sources (width > height) get 280dp; portrait, square, or missing
                // dimensions get 200dp.
                val finalWidth = if (width != null && height != null && width > height) dp2px(maxWidth) else dp2px(baseWidth)
                // Height keeps the source ratio. For example, at density 3 with a 1000×1500
                // source, the width is 600px and the height is 600/1000×1500 = 900px. Without
                // dimensions, or with width 0, the image is square.
                val computedHeight = if (width != null && height != null && width > 0) {
                    (finalWidth.toFloat() / width * height).toInt()
                } else {
                    finalWidth
                }
                val maxHeight = dp2px(320)
                // Only portrait images are capped. A 1000×3000 source computes 1800px, which is
                // above 960px (320dp at density 3), so 960 is used; landscape images keep their
                // computed height.
                val finalHeight = if (width != null && height != null && width < height && computedHeight > maxHeight) {
                    maxHeight
                } else {
                    computedHeight
                }
                // loadOriginal is true here, so the URL is loaded unchanged and tapping opens the
                // viewer at index 0.
                val img = createImageView(0, 0, finalWidth, finalHeight, urls[0], 0, true, count, urls)
                container.addView(img)
                // The single child starts at top 0, so the container height equals the image
                // height.
                container.layoutParams?.height = finalHeight
            }
            2 -> {
                // 2图：Item 120dp×120dp，间距10dp，左右并列
                // 横向布局，图片左右排列，不换行
                val size = 120
                val spacing = 10
                val img1 = createImageView(0, 0, dp2px(size), dp2px(size), urls[0], 0, false, count, urls)
                container.addView(img1)

                // The second image starts one size plus one gap from the left; at density 3 that
                // is 30 + 360 = 390px.
                val img2 = createImageView(dp2px(spacing) + dp2px(size), 0, dp2px(size), dp2px(size), urls[1], 1, false, count, urls)
                container.addView(img2)

                // Both images sit in one row, so the height is one image height.
                val required = dp2px(size)
                container.layoutParams?.height = required
            }
            4 -> {
                // 4图：Item 100dp×100dp，2列布局，间距10dp
                val size = 100
                val spacing = 10
                // Index maps to a 2×2 cell: i = 3 gives col 1, row 1, and so left = top = spacing
                // + size in px.
                for (i in 0 until 4) {
                    val col = i % 2
                    val row = i / 2
                    val left = col * (dp2px(spacing) + dp2px(size))
                    val top = row * (dp2px(spacing) + dp2px(size))
                    container.addView(createImageView(left, top, dp2px(size), dp2px(size), urls[i], i, false, count, urls))
                }
                // The height is two full steps, 2 × (10 + 100) dp, so it includes one gap below
                // the second row.
                val required = (dp2px(spacing) + dp2px(size)) * 2
                container.layoutParams?.height = required
            }
            else -> {
                // 多图：Item 90dp×90dp，3列布局，间距10dp
                val size = 90
                val spacing = 10
                val columns = 3
                // Rounds up: 3 images need 1 row, 5 need 2, and 7 need 3.
                val rows = (count + columns - 1) / columns
                // This branch takes every count other than 1, 2 and 4, including 3, and places
                // every URL in the list.
                for (i in 0 until count) {
                    val col = i % columns
                    val row = i / columns
                    val left = col * (dp2px(spacing) + dp2px(size))
                    val top = row * (dp2px(spacing) + dp2px(size))
                    container.addView(createImageView(left, top, dp2px(size), dp2px(size), urls[i], i, false, count, urls))
                }
                // Like the four-image case, the height counts a gap after the last row.
                val required = rows * (dp2px(spacing) + dp2px(size))
                container.layoutParams?.height = required
            }
        }
    }

    /**
     * Builds one positioned ImageView: a rounded outline, top/left margins inside the FrameLayout,
     * a Glide load whose URL depends on loadOriginal, imageCount and position, and a tap that
     * opens the viewer when imageUrls is non-empty.
     */
    private fun createImageView(left: Int, top: Int, width: Int, height: Int, url: String, position: Int, loadOriginal: Boolean, imageCount: Int, imageUrls: List<String>?): ImageView {
        val img = ImageView(context)
        // The outline is computed from the view's current size each time it is asked for, so the
        // 4dp clip follows the final laid-out size. Glide's RoundedCorners also rounds the bitmap
        // itself.
        img.clipToOutline = true
        img.outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(view: View, outline: android.graphics.Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, dp2px(4).toFloat())
            }
        }
        img.scaleType = ImageView.ScaleType.CENTER_CROP
        // FrameLayout.LayoutParams built without a gravity place the child at the top-left, so the
        // margins act as absolute x/y offsets.
        val params = FrameLayout.LayoutParams(width, height)
        params.leftMargin = left
        params.topMargin = top
        img.layoutParams = params
        
        // 根据图片数量使用不同的缩略图处理方式
        // 原图模式：不处理
        // 2张中的第一张：360px宽度
        // 其他：默认缩略图
        val imageUrl = if (loadOriginal) {
            // 单图：使用原图
            url
        } else if (imageCount == 2 && position == 0) {
            // 2图第一张：360px宽度
            ImageUtil.thumbnailImageUrlWithWidth(url, 360)
        } else {
            // 其他：使用默认缩略图
            ImageUtil.thumbnailImageUrl(url)
        }
        
        // 单图加载原图，其他加载缩略图
        GlideApp.with(context)
            .load(imageUrl)
            .placeholder(R.drawable.placeholder)
            .error(R.drawable.placeholder)
            .transform(MultiTransformation(CenterCrop(), RoundedCorners(dp2px(4))))
            .into(img)
        
        // 点击放大图片预览
        imageUrls?.let { urlList ->
            if (urlList.isNotEmpty()) {
        // Only lists that are non-null and non-empty get a tap. The video cover passes null, so
        // tapping the cover itself does nothing and only the play button reacts.
        img.setOnClickListener {
                    showImagePreview(img, urlList, position)
                }
            }
        }

        // Debug output for two-image layouts: the intended frame now, and the frame after layout.
        if (imageCount == 2) {
            val pxDensity = context.resources.displayMetrics.density
            android.util.Log.d("DynamicAdapter", "创建图片 - Position: $position")
            android.util.Log.d("DynamicAdapter", "  位置 - Left: ${left}px (${left / pxDensity}dp), Top: ${top}px")
            android.util.Log.d("DynamicAdapter", "  尺寸 - Width: ${width}px (${width / pxDensity}dp), Height: ${height}px (${height / pxDensity}dp)")
            android.util.Log.d("DynamicAdapter", "  Frame - [${left}, ${top}, ${left + width}, ${top + height}]")
            // post runs after the view has been attached and laid out, so left/top/width/height
            // here show the real measured result.
            img.post {
                android.util.Log.d("DynamicAdapter", "  实际位置 - Left: ${img.left}px, Top: ${img.top}px, Right: ${img.right}px, Bottom: ${img.bottom}px")
                android.util.Log.d("DynamicAdapter", "  实际尺寸 - Width: ${img.width}px, Height: ${img.height}px")
            }
        }

        return img
    }
    /**
     * Opens XPopup's image viewer at the tapped index over a mutable copy of the URLs. The
     * source-view callback body is empty, so nothing is done to srcView when the viewer changes
     * page, and images load through SmartGlideImageLoader.
     */
    private fun showImagePreview(srcView: ImageView, imageUrls: List<String>, position: Int) {
        XPopup.Builder(context)
            .asImageViewer(srcView, position, imageUrls.toMutableList() as MutableList<Any>, 
                OnSrcViewUpdateListener { _, _ -> },
                SmartGlideImageLoader())
            .show()
    }

    /**
     * Sizes the cover exactly as renderImages sizes a single image (280dp or 200dp wide,
     * ratio-kept, portrait capped at 320dp). It then overlays a centered play button and sets the
     * container height to the cover height. An empty or null cover URL adds nothing.
     */
    private fun renderVideoCover(container: FrameLayout?, coverUrl: String?, width: Int?, height: Int?, videoUrl: String?) {
        if (container == null || coverUrl.isNullOrEmpty()) return
        val maxWidth = 280
        val baseWidth = 200
        val wPx = if (width != null && height != null && width > height) dp2px(maxWidth) else dp2px(baseWidth)
        val hComputedPx = if (width != null && height != null && width > 0) {
            (((wPx.toFloat()) / width) * height).toInt()
        } else {
            wPx
        }
        val maxHeight = dp2px(320)
        val hPx = if (width != null && height != null && width < height && hComputedPx > maxHeight) {
            maxHeight
        } else {
            hComputedPx
        }

        // imageCount 1 with a null list means the URL is used unchanged and no viewer tap is
        // added.
        val coverImg = createImageView(0, 0, wPx, hPx, coverUrl, 0, true, 1, null)
        container.addView(coverImg)
        
        // 播放图标居中显示，大小60dp
        val playButtonSize = 60
        val playButtonSizePx = dp2px(playButtonSize)
        // Centers the button; for example, at density 3 a 600px-wide cover and a 180px button give
        // left = (600 - 180) / 2 = 210.
        val playLeft = (wPx - playButtonSizePx) / 2
        val playTop = (hPx - playButtonSizePx) / 2

        val playBtn = ImageView(context)
        playBtn.setImageResource(R.drawable.video_play)
        playBtn.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // The player starts only when videoUrl is non-empty, using the button's own context.
        playBtn.setOnClickListener {
            if (!videoUrl.isNullOrEmpty()) {
                VideoPlayerActivity.start(playBtn.context, videoUrl, false, "视频详情")
            }
        }
        playBtn.isClickable = true
        playBtn.isFocusable = true
        val playParams = FrameLayout.LayoutParams(playButtonSizePx, playButtonSizePx)
        playParams.leftMargin = playLeft
        playParams.topMargin = playTop
        playBtn.layoutParams = playParams
        container.addView(playBtn)

        // The button lies inside the cover, so the cover height is the block height.
        container.layoutParams?.height = hPx
    }
    
    /**
     * 将时间字符串转换为相对时间描述
     */
    private fun getRelativeTime(timeString: String?): String? {
        // Both null and empty input give an empty string.
        if (timeString.isNullOrEmpty()) return ""
        
        return try {
            // A new formatter is made on each call, so no SimpleDateFormat instance is shared
            // between calls. The string is read in the default time zone.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date = format.parse(timeString) ?: return ""
            val now = System.currentTimeMillis()
            // A timestamp in the future gives a negative diff, which is below one minute, so it
            // shows as "刚刚".
            val diff = now - date.time
            
            val minute = 60 * 1000L
            val hour = 60 * minute
            val day = 24 * hour
            // Months are 30 days and years 365 days, so 45 days gives 45/30 = 1 → "1个月前", and 400
            // days gives "1年前".
            val month = 30 * day
            val year = 365 * day
            
            when {
                diff < minute -> "刚刚"
                diff < hour -> "${diff / minute}分钟前"
                diff < day -> "${diff / hour}小时前"
                diff < month -> "${diff / day}天前"
                diff < year -> "${diff / month}个月前"
                else -> "${diff / year}年前"
            }
        } catch (e: Exception) {
            // 如果解析失败，返回原始字符串
            timeString
        }
    }

    // 内部类：图片网格的间距装饰
    inner class ImageItemDecoration(
        private val spacing: Int,
        private val spanCount: Int
    ) : RecyclerView.ItemDecoration() {
        /**
         * Offsets grid cells so fixed-width items sit centered in equal columns. For example, with
         * width 1000, spanCount 2 and spacing 30, columnWidth = (1000 - 30) / 2 = 485; a 360px
         * item gives centerOffset 62, so column 0 gets left -62, and column 1 gets left -32 and
         * right 30.
         */
        override fun getItemOffsets(
            outRect: android.graphics.Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Views that are being removed or animated have no adapter position, and they get no
            // offsets.
            val position = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) return

            val column = position % spanCount
            val row = position / spanCount
            
            // 计算容器总宽度
            val totalWidth = parent.width - parent.paddingLeft - parent.paddingRight
            // A view without layout params counts as width 0, so it is treated as filling the
            // whole column.
            val itemWidth = view.layoutParams?.width ?: 0
            
            // 计算间距偏移以实现居中
            val columnWidth = (totalWidth - (spanCount - 1) * spacing) / spanCount
            val centerOffset = (columnWidth - itemWidth) / 2
            
            // 设置左右间距，实现居中对齐
            outRect.left = if (column == 0) -centerOffset else spacing - centerOffset
            outRect.right = if (column == spanCount - 1) spacing else 0
            // Rows after the first get half the spacing on top, and every row gets half at the
            // bottom, so neighboring rows are one full spacing apart.
            outRect.top = if (row == 0) 0 else spacing / 2
            outRect.bottom = spacing / 2
            
            // 调试日志
            if (spanCount == 2) {
                // The extra logging runs only for two-column grids.
                android.util.Log.d("DynamicAdapter", "ItemDecoration - Position: $position, Column: $column")
                android.util.Log.d("DynamicAdapter", "  TotalWidth: $totalWidth, ItemWidth: $itemWidth")
                android.util.Log.d("DynamicAdapter", "  ColumnWidth: $columnWidth, CenterOffset: $centerOffset")
                android.util.Log.d("DynamicAdapter", "  OutRect.left: ${outRect.left}, OutRect.right: ${outRect.right}")
            }
        }
    }

    // 内部类：图片列表适配器
    inner class ImageAdapter(context: Context) : AppAdapter<String>(context) {
        /**
         * Sizing and URL choice both read imageCount, so it must be set before binding; the
         * default 0 falls into the 90dp grid case.
         */
        private var imageCount: Int = 0
        private var imageWidth: Int? = null  // 存储图片宽度
        private var imageHeight: Int? = null  // 存储图片高度

        fun setImageCount(count: Int) {
            this.imageCount = count
        }

        /**
         * The stored dimensions affect only the single-image size.
         */
        fun setImageDimensions(width: Int?, height: Int?) {
            this.imageWidth = width
            this.imageHeight = height
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            // Every item uses the same holder and layout.
            return ImageViewHolder()
        }

        inner class ImageViewHolder : AppViewHolder(R.layout.item_dynamic_image) {
            private val ivImage by lazyFindViewById<ImageView>(R.id.iv_dynamic_image)

            /**
             * Sets the item view's size for this image count, then loads the URL chosen for that
             * count.
             */
            override fun onBindView(position: Int) {
                val url = getItem(position) ?: return
                
                // 根据图片数量和位置设置大小
                val (width, height) = calculateImageSize(imageCount, position)
                // If the item view has no params yet, new ones are created; either way they are
                // assigned back so the new width and height apply.
                val layoutParams = itemView.layoutParams ?: ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                layoutParams.width = width
                layoutParams.height = height
                itemView.layoutParams = layoutParams
                
                if (imageCount == 2) {
                    val density = context.resources.displayMetrics.density
                    android.util.Log.d("DynamicAdapter", "图片数量为2 - Position: $position")
                    android.util.Log.d("DynamicAdapter", "  计算尺寸 - Width: ${width}px (${width / density}dp), Height: ${height}px (${height / density}dp)")
                    android.util.Log.d("DynamicAdapter", "  布局参数 - Width: ${layoutParams.width}px, Height: ${layoutParams.height}px")
                    if (layoutParams is ViewGroup.MarginLayoutParams) {
                        android.util.Log.d("DynamicAdapter", "  MarginLayoutParams边距 - Left: ${layoutParams.leftMargin}px, Right: ${layoutParams.rightMargin}px, Top: ${layoutParams.topMargin}px, Bottom: ${layoutParams.bottomMargin}px")
                    }
                    // After layout, the log shows the real frame and the column, using the parent
                    // GridLayoutManager's span count, or 2 if the parent is not a grid.
                    itemView.post {
                        val actualLeft = itemView.left
                        val actualTop = itemView.top
                        val actualRight = itemView.right
                        val actualBottom = itemView.bottom
                        val actualWidth = itemView.width
                        val actualHeight = itemView.height
                        val recyclerView = itemView.parent as? androidx.recyclerview.widget.RecyclerView
                        val gridLayoutManager = recyclerView?.layoutManager as? androidx.recyclerview.widget.GridLayoutManager
                        val spanCount = gridLayoutManager?.spanCount ?: 2
                        val column = position % spanCount
                        android.util.Log.d("DynamicAdapter", "  实际位置 - Left: ${actualLeft}px, Top: ${actualTop}px, Right: ${actualRight}px, Bottom: ${actualBottom}px")
                        android.util.Log.d("DynamicAdapter", "  实际尺寸 - Width: ${actualWidth}px, Height: ${actualHeight}px")
                        android.util.Log.d("DynamicAdapter", "  Frame - [${actualLeft}, ${actualTop}, ${actualRight}, ${actualBottom}]")
                        android.util.Log.d("DynamicAdapter", "  列索引 - Column: $column (spanCount: $spanCount)")
                        val screenWidth = context.resources.displayMetrics.widthPixels
                        val expectedSpacing = (10 * density).toInt()
                        android.util.Log.d("DynamicAdapter", "  屏幕宽度 - ScreenWidth: ${screenWidth}px")
                        android.util.Log.d("DynamicAdapter", "  间距计算 - 期望间距: 10dp (${expectedSpacing}px)")
                        
                        // 验证第二张图片的位置是否正确
                        if (position == 1) {
                            // The expected left assumes the first image sits at 0 and the two are
                            // one 10dp gap apart.
                            val expectedLeft = actualWidth + expectedSpacing
                            android.util.Log.d("DynamicAdapter", "  第二张图片应该在右边，Left应该约为: ${expectedLeft}px")
                            android.util.Log.d("DynamicAdapter", "  实际Left: ${actualLeft}px, 期望Left: ${expectedLeft}px, 差值: ${actualLeft - expectedLeft}px")
                        } else if (position == 0) {
                            android.util.Log.d("DynamicAdapter", "  第一张图片应该在左边，Left应该为0或很小的值")
                        }
                    }
                }

                // 根据图片数量使用不同的缩略图处理方式
                val imageUrl = when (imageCount) {
                    1 -> {
                        // 单图：使用原图
                        url
                    }
                    2 -> {
                        // 2图：360px宽度
                        ImageUtil.thumbnailImageUrlWithWidth(url, 360)
                    }
                    4 -> {
                        // 4图：使用默认缩略图
                        ImageUtil.thumbnailImageUrl(url)
                    }
                    else -> {
                        // 多图：使用默认缩略图
                        ImageUtil.thumbnailImageUrl(url)
                    }
                }

                ivImage?.let {
                    // The 4dp corner radius matches the rounding used by createImageView.
                    val radius = dp2pxLocal(4)
                    GlideApp.with(context)
                        .load(imageUrl)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .transform(MultiTransformation(CenterCrop(), RoundedCorners(radius)))
                        .into(it)
                }
            }

            /**
             * Uses the same round-to-nearest rule as the adapter's dp2px.
             */
            private fun dp2pxLocal(dp: Int): Int {
                val density = context.resources.displayMetrics.density
                return (dp * density + 0.5f).toInt()
            }

            /**
             * 根据图片数量和位置计算单张图片大小（px）
             * 单图：依据图片宽高决定尺寸（宽280dp 或 200dp，保持比例）
             * 2图：Item 120dp×120dp（固定）
             * 4图：Item 100dp×100dp（固定）
             * 多图：Item 90dp×90dp（固定）
             */
            private fun calculateImageSize(imageCount: Int, position: Int): Pair<Int, Int> {
                // Only the single-image case depends on the stored dimensions. It keeps the source
                // ratio, has no height cap, and every other count gives a fixed square.
                return when (imageCount) {
                    1 -> {
                        // 单图：与视频封面宽度一致，基于宽高比计算高度
                        val maxWidth = 280   // dp，与视频封面保持完全一致
                        val baseWidth = 200  // dp，与视频封面保持完全一致

                        val targetWidth = if (imageWidth != null && imageHeight != null) {
                            // 动态设置宽度：宽大于高使用 280dp，否则 200dp
                            if (imageWidth!! > imageHeight!!) dp2pxLocal(maxWidth) else dp2pxLocal(baseWidth)
                        } else {
                            // 没有宽高属性时，采用与视频封面一致的默认宽度
                            dp2pxLocal(baseWidth)
                        }

                        // 根据原始宽高计算高度
                        val targetHeight = if (imageWidth != null && imageHeight != null && imageWidth!! > 0) {
                            ((targetWidth.toFloat() / imageWidth!!.toFloat()) * imageHeight!!).toInt()
                        } else {
                            // With no dimensions, or with width 0, the single image becomes a
                            // square.
                            targetWidth
                        }

                        Pair(targetWidth, targetHeight)
                    }
                    2 -> {
                        // 2图：120dp×120dp
                        val size = 120
                        Pair(dp2pxLocal(size), dp2pxLocal(size))
                    }
                    4 -> {
                        // 4图：100dp×100dp
                        val size = 100
                        Pair(dp2pxLocal(size), dp2pxLocal(size))
                    }
                    else -> {
                        // 多图：90dp×90dp
                        val size = 90
                        Pair(dp2pxLocal(size), dp2pxLocal(size))
                    }
                }
            }
        }
    }

    // 点赞点击监听器接口
    interface OnLikeClickListener {
        /**
         * Receives the item as it was bound, plus the position given to that bind.
         */
        fun onLikeClick(item: GetDynamicListApi.Bean, position: Int)
    }

    // 头像点击监听器接口
    interface OnAvatarClickListener {
        /**
         * Receives the item's user_id unchanged.
         */
        fun onAvatarClick(userId: String)
    }
}
