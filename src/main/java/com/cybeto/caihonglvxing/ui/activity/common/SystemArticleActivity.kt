/*
 * Shows one system article: it fetches the article by the ID passed in the launching intent and
 * builds every view in code. initData starts loadArticleData, and on success the result is stored
 * in articleData and passed to renderArticle. renderArticle clears contentLayout, adds the cover
 * and the title, then hands each detail item to renderDetailItem. renderDetailItem picks one
 * addTypeN builder from the item's string type. The title bar's right button calls shareArticle,
 * which uses the stored articleData to build a share link, so sharing only works after a
 * successful load.
 */
package com.cybeto.caihonglvxing.ui.activity.common

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.article.GetSystemArticleApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.dialog.common.ShareDialog
import com.cybeto.caihonglvxing.util.ColorUtils
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.hjq.umeng.sdk.Platform
import com.hjq.umeng.sdk.UmengShare
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import timber.log.Timber

/**
 * 系统文章页面
 * 根据 type 渲染不同样式
 */
class SystemArticleActivity : AppActivity() {
    
    /**
     * Read from the intent in initData and used only to build the request; 0 until initData runs.
     */
    private var articleId: Int = 0
    /**
     * Set only when the response succeeds and carries non-null data; it stays null before loading
     * finishes or after a failure, and shareArticle does nothing while it is null.
     */
    var articleData: GetSystemArticleApi.Bean? = null
    
    /**
     * Every render method appends its views here; because the lookup may yield null, each add uses
     * ?. and nothing is shown if the layout lacks this view.
     */
    private val contentLayout: LinearLayout? by lazyFindViewById(R.id.ll_content)
    private val titleBar: TitleBar? by lazyFindViewById(R.id.title_bar)
    
    override fun getLayoutId(): Int = R.layout.activity_system_article
    
    /**
     * Left button goes back and right button shares; both listeners are attached before initData
     * starts the load, so sharing can be tapped while articleData is still null.
     */
    override fun initView() {
        titleBar?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: TitleBar) {
                onBackPressed()
            }
            
            override fun onRightClick(titleBar: TitleBar) {
                shareArticle()
            }
        })
    }
    
    override fun initData() {
        // Uses the same key that start writes, so the page must be opened through start or with an
        // intent carrying this extra.
        articleId = getInt(INTENT_KEY_ARTICLE_ID)
        loadArticleData(articleId)
    }
    
    /**
     * 从服务器获取系统文章数据
     */
    private fun loadArticleData(articleId: Int) {
        // The request is bound to this activity and the typed Bean is returned inside HttpData;
        // rendering happens only in onHttpSuccess.
        EasyHttp.get(this)
            .api(GetSystemArticleApi().setId(articleId).build())
            .request(object : HttpCallbackProxy<HttpData<GetSystemArticleApi.Bean>>(this) {
                override fun onHttpSuccess(result: HttpData<GetSystemArticleApi.Bean>) {
                    // isRequestSuccess covers a response that arrived but reports failure;
                    // transport errors and exceptions go to onHttpFail instead.
                    if (result.isRequestSuccess) {
                        val articleData = result.data
                        Timber.tag(TAG).d("系统文章数据: $articleData")
                        // With null data nothing is stored or rendered, so the page stays empty
                        // and sharing stays disabled.
                        if (articleData != null) {
                            this@SystemArticleActivity.articleData = articleData
                            renderArticle(articleData)
                        }
                    } else {
                        Timber.tag(TAG).e("获取系统文章失败: ${result.message}")
                    }
                }
                
                override fun onHttpFail(e: Throwable) {
                    // The proxy's default failure handling runs first, then the message is logged.
                    super.onHttpFail(e)
                    Timber.tag(TAG).e("获取系统文章异常: ${e.message}")
                }
            })
    }
    
    /**
     * 渲染文章内容
     */
    fun renderArticle(article: GetSystemArticleApi.Bean) {
        // Clearing first makes a repeat call replace the page instead of appending a second copy;
        // views are added in the order cover, title, then detail items in list order.
        contentLayout?.removeAllViews()

        // 渲染封面（如果有）
        article.cover_url?.let { coverUrl ->
            addCoverImage(coverUrl)
        }

        // 渲染标题
        article.title?.let { title ->
            addTitle(title)
        }

        // 根据 detail 数组渲染内容
        article.detail?.let { detailList ->
            detailList.forEachIndexed { index, item ->
                val isLast = index == detailList.size - 1
                // isLast is true only for the final list element, e.g. index 4 of 5 items, and it
                // gives that block a larger bottom margin.
                renderDetailItem(item, isLast)
            }
        }
    }
    
    /**
     * 添加封面图片
     */
    private fun addCoverImage(imageUrl: String) {
        // Full width and fixed at 300dp tall whatever the image's ratio; centerCrop fills that
        // box, and the placeholder also stands in when loading fails.
        val imageView = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp2px(300)
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            GlideApp.with(this@SystemArticleActivity)
                .load(imageUrl)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .centerCrop()
                .into(this)
        }
        contentLayout?.addView(imageView)
    }
    
    /**
     * 添加标题
     */
    private fun addTitle(title: String) {
        // Top-level article title at 26sp bold, with less padding below (8dp) than above (16dp).
        val textView = TextView(this).apply {
            text = title
            textSize = 26f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(ColorUtils.getLabelColor(this@SystemArticleActivity))
            setPadding(dp2px(16), dp2px(16), dp2px(16), dp2px(8))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        contentLayout?.addView(textView)
    }
    
    /**
     * 根据 type 渲染对应内容
     * type: "0"=段落, "1"=图片, "2"=视频, "3"=标题, "4/7"=引用, "5"=联系客服, "6"=去认证, "8"=列表
     */
    private fun renderDetailItem(item: GetSystemArticleApi.Bean.DetailItem, isLast: Boolean = false) {
        // Types are matched as strings; any value not listed, including null, adds no view, so an
        // unlisted final item means no block gets the 32dp end margin.
        when (item.type) {
            "0" -> addType0(item, isLast)  // 段落
            "1" -> addType1(item, isLast)  // 图片
            "2" -> addType2(item, isLast)  // 视频
            "3" -> addType3(item, isLast)  // 标题
            "4", "7" -> addType4Or7(item, isLast)  // 引用
            "5" -> addType5(isLast)  // 联系客服
            "6" -> addType6(isLast)  // 去认证
            "8" -> addType8(item, isLast)  // 列表
        }
    }
    
    /**
     * Type 0: 标题+段落
     */
    private fun addType0(item: GetSystemArticleApi.Bean.DetailItem, isLast: Boolean = false) {
        // Vertical block holding an optional heading and an optional paragraph; the 32dp bottom
        // margin is applied only on the last item.
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(dp2px(16), dp2px(16), dp2px(16), dp2px(8))
            if (isLast) {
                layoutParams.bottomMargin = dp2px(32)
            }
            this.layoutParams = layoutParams
            setPadding(dp2px(16), dp2px(16), dp2px(16), dp2px(8))
        }
        
        val content = item.content
        val title = item.title
        // Only non-empty strings count here, so an empty title adds no heading and empty content
        // removes the gap under the heading.
        val hasContent = !content.isNullOrEmpty()
        val hasTitle = !title.isNullOrEmpty()
        
        // 添加标题
        if (hasTitle) {
            val titleView = TextView(this).apply {
                text = title
                textSize = 20f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(ColorUtils.getLabelColor(this@SystemArticleActivity))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // 如果有内容，标题下方添加间距
                    if (hasContent) {
                        bottomMargin = dp2px(8)
                    }
                }
            }
            container.addView(titleView)
        }
        
        // 添加内容
        content?.let { text ->
            val contentView = TextView(this).apply {
                this.text = text
                textSize = 16f
                setTextColor(ColorUtils.getLabelColor(this@SystemArticleActivity))
                setLineSpacing(0f, 1.5f)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            // The paragraph view is added whenever content is non-null, even for an empty string,
            // with 1.5x line spacing.
            container.addView(contentView)
        }
        
        contentLayout?.addView(container)
    }
    
    /**
     * Type 1: 标题+图片+说明
     */
    private fun addType1(item: GetSystemArticleApi.Bean.DetailItem, isLast: Boolean = false) {
        // Vertical block of optional heading, image and caption; each part is added only when its
        // own field is present.
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            if (isLast) {
                layoutParams.bottomMargin = dp2px(32)
            }
            this.layoutParams = layoutParams
            setPadding(dp2px(16), dp2px(8), dp2px(16), dp2px(8))
        }
        
        // 标题 - 紧跟在上一部分之后
        val title = item.title
        if (!title.isNullOrEmpty()) {
            val titleView = TextView(this).apply {
                text = title
                textSize = 20f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(ColorUtils.getLabelColor(this@SystemArticleActivity))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dp2px(8)
                }
            }
            container.addView(titleView)
        }
        
        // 图片 - 根据比例调整高度
        item.image?.let { imageUrl ->
            val imageView = ImageView(this).apply {

                // Subtracts the container's 16dp left and right padding so the image exactly fills
                // the inner width, e.g. 1080px at density 3 gives 1080 - 48*2 = 984px.
                val screenWidth = resources.displayMetrics.widthPixels - dp2px(16) * 2
                val imageWidth = item.image_width
                val imageHeight = item.image_height

                // Keeps the source ratio: a 800x600 image at width 984 gives 600*984/800 = 738px;
                // with no size or a width of 0 it falls back to 984*9/16 = 553px (integer division
                // truncates).
                val calculatedHeight = if (imageWidth != null && imageHeight != null && imageWidth > 0) {
                    (imageHeight * screenWidth) / imageWidth
                } else {
                    screenWidth * 9 / 16  // 默认16:9
                }

                layoutParams = LinearLayout.LayoutParams(
                    screenWidth,
                    calculatedHeight
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                GlideApp.with(this@SystemArticleActivity)
                    .load(imageUrl)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .centerCrop()
                    .into(this)

            }
            container.addView(imageView)
        }
        
        // 说明 - 紧跟在图片之后
        item.caption?.let { caption ->
            if (caption.isNotEmpty()) {
                // Caption is small, centered and in the light label color, 4dp below the image; an
                // empty caption is skipped.
                val captionView = TextView(this).apply {
                    text = caption
                    textSize = 12f
                    setTextColor(ColorUtils.getLightLabelColor(this@SystemArticleActivity))
                    gravity = android.view.Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dp2px(4)
                    }
                }
                container.addView(captionView)
            }
        }
        
        contentLayout?.addView(container)
    }
    
    /**
     * Type 2: 标题+视频+说明
     */
    private fun addType2(item: GetSystemArticleApi.Bean.DetailItem, isLast: Boolean = false) {
        // Same layout as type 1, but the middle part is a video cover with a play marker instead
        // of a plain image.
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            if (isLast) {
                layoutParams.bottomMargin = dp2px(32)
            }
            this.layoutParams = layoutParams
            setPadding(dp2px(16), dp2px(8), dp2px(16), dp2px(8))
        }
        
        // 标题 - 紧跟在上一部分之后
        val title = item.title
        if (!title.isNullOrEmpty()) {
            val titleView = TextView(this).apply {
                text = title
                textSize = 20f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(ColorUtils.getLabelColor(this@SystemArticleActivity))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dp2px(8)
                }
            }
            container.addView(titleView)
        }
        
        // 视频封面 - 与图片占同样大小
        item.video_cover?.let { coverUrl ->
            val screenWidth = resources.displayMetrics.widthPixels - dp2px(16) * 2
            // Height is derived from the item's image_width and image_height, so the cover box
            // follows the same sizing rule and numbers as type 1.
            val imageWidth = item.image_width // 宽度
            val imageHeight = item.image_height // 高度
            
            val calculatedHeight = if (imageWidth != null && imageHeight != null && imageWidth > 0) {
                (imageHeight * screenWidth) / imageWidth
            } else {
                screenWidth * 9 / 16  // 默认16:9
            }
            
            // A FrameLayout stacks its children, letting the play marker sit over the cover image
            // in one box of the computed size.
            val videoContainer = FrameLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    screenWidth,
                    calculatedHeight
                )
            }

            val imageView = ImageView(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                GlideApp.with(this@SystemArticleActivity)
                    .load(coverUrl)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .centerCrop()
                    .into(this)
            }

            // The play marker is a text glyph with a semi-transparent background, centered in the
            // box by its layout gravity; nothing here makes it clickable.
            val playButton = TextView(this).apply {
                text = "▶"
                textSize = 48f
                setTextColor(android.graphics.Color.WHITE)
                gravity = android.view.Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = android.view.Gravity.CENTER
                }
                setBackgroundColor(android.graphics.Color.parseColor("#80000000"))
                val size = dp2px(16)
                setPadding(size, size, size, size)
            }

            videoContainer.addView(imageView)
            // Added after the image so it is drawn on top of the cover.
            videoContainer.addView(playButton)
            container.addView(videoContainer)
        }
        
        // 说明 - 紧跟在视频之后
        item.caption?.let { caption ->
            if (caption.isNotEmpty()) {
                val captionView = TextView(this).apply {
                    text = caption
                    textSize = 12f
                    setTextColor(ColorUtils.getLightLabelColor(this@SystemArticleActivity))
                    gravity = android.view.Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dp2px(4)
                    }
                }
                container.addView(captionView)
            }
        }
        
        contentLayout?.addView(container)
    }
    
    /**
     * Type 3: 标题
     */
    private fun addType3(item: GetSystemArticleApi.Bean.DetailItem, isLast: Boolean = false) {
        // A section heading at 28sp, larger than the 26sp article title; a null title adds
        // nothing.
        item.title?.let { title ->
            val textView = TextView(this).apply {
                text = title
                textSize = 28f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(ColorUtils.getLabelColor(this@SystemArticleActivity))
                setPadding(dp2px(16), dp2px(16), dp2px(16), dp2px(8))
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                if (isLast) {
                    layoutParams.bottomMargin = dp2px(32)
                }
                this.layoutParams = layoutParams
            }
            contentLayout?.addView(textView)
        }
    }
    
    /**
     * Type 4/7: 强调色竖线+文字，四边边距
     */
    private fun addType4Or7(item: GetSystemArticleApi.Bean.DetailItem, isLast: Boolean = false) {
        // Horizontal block with a colored bar on the left and the text on the right; a null
        // content adds nothing for this item.
        item.content?.let { content ->
            val container = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                if (isLast) {
                    layoutParams.bottomMargin = dp2px(32)
                }
                this.layoutParams = layoutParams
                setPadding(dp2px(16), dp2px(16), dp2px(16), dp2px(16))
            }
            
            // Width is 4dp and height is MATCH_PARENT, so the bar stretches to the height of the
            // text beside it; the 12dp right margin separates it from the text.
            val line = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    dp2px(4),
                    LinearLayout.LayoutParams.MATCH_PARENT
                ).apply {
                    rightMargin = dp2px(12)
                }
                setBackgroundColor(ColorUtils.getAccentColor(this@SystemArticleActivity))
            }
            container.addView(line)
            
            val textView = TextView(this).apply {
                text = content
                textSize = 16f
                setTextColor(ColorUtils.getLabelColor(this@SystemArticleActivity))
                setLineSpacing(0f, 1.5f)
                // Zero width with weight 1 gives the text all the width left after the bar and its
                // margin, so long text wraps instead of pushing past the padding.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }
            container.addView(textView)
            
            contentLayout?.addView(container)
        }
    }
    
    /**
     * Type 5: 联系客服按钮
     */
    private fun addType5(isLast: Boolean = false) {
        // Full-width button with 16dp side and top margins; its bottom margin is 32dp when it ends
        // the article, otherwise 8dp.
        val button = Button(this).apply {
            text = "联系客服"
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // 如果是文章最后一个节点，底部留32dp间距；否则8dp
            val bottomMargin = if (isLast) dp2px(32) else dp2px(8)
            layoutParams.setMargins(dp2px(16), dp2px(16), dp2px(16), bottomMargin)
            this.layoutParams = layoutParams
            setOnClickListener {
            }
        }
        contentLayout?.addView(button)
    }
    
    /**
     * Type 6: 去认证按钮
     */
    private fun addType6(isLast: Boolean = false) {
        // Built the same way as the type 5 button, with the same margin rule; only the label
        // differs.
        val button = Button(this).apply {
            text = "去认证"
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // 如果是文章最后一个节点，底部留32dp间距；否则8dp
            val bottomMargin = if (isLast) dp2px(32) else dp2px(8)
            layoutParams.setMargins(dp2px(16), dp2px(16), dp2px(16), bottomMargin)
            this.layoutParams = layoutParams
            setOnClickListener {
            }
        }
        contentLayout?.addView(button)
    }
    
    /**
     * Type 8: 列表，按换行符分行显示，每行前加圆点
     */
    private fun addType8(item: GetSystemArticleApi.Bean.DetailItem, isLast: Boolean = false) {
        // Bulleted list made from one content string; a null content adds nothing.
        item.content?.let { content ->
            val container = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                if (isLast) {
                    layoutParams.bottomMargin = dp2px(32)
                }
                this.layoutParams = layoutParams
                setPadding(dp2px(16), dp2px(8), dp2px(16), dp2px(8))
            }
            
            // 按换行符分割文本
            val lines = content.split("\n").filter { it.isNotBlank() }
            
            // Blank lines are dropped before this loop, e.g. "a\n\n  b" gives two rows, "a" and
            // "b" after trimming; each row gets a 10dp bottom gap.
            lines.forEach { line ->
                val lineContainer = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin = dp2px(10)
                    }
                }

                // 圆点
                val dot = View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        dp2px(8),
                        dp2px(8)
                    ).apply {
                        rightMargin = dp2px(8)
                        topMargin = dp2px(6) // 稍微下移对齐文字
                    }
                    // 创建圆形
                    val shape = android.graphics.drawable.GradientDrawable()
                    // A GradientDrawable with OVAL shape on an 8dp square view draws a round dot
                    // in the accent color.
                    shape.shape = android.graphics.drawable.GradientDrawable.OVAL
                    shape.setColor(ColorUtils.getAccentColor(this@SystemArticleActivity))
                    background = shape
                }
                lineContainer.addView(dot)

                // 文字
                val textView = TextView(this).apply {
                    // Trimming removes the indentation or spaces left around the text after
                    // splitting on line breaks.
                    text = line.trim()
                    textSize = 16f
                    setTextColor(ColorUtils.getLabelColor(this@SystemArticleActivity))
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                }
                lineContainer.addView(textView)
                container.addView(lineContainer)
            }
            
            // The container is added even when every line was blank, giving an empty block that
            // has only padding.
            contentLayout?.addView(container)
        }
    }
    
    /**
     * dp 转 px
     */
    private fun dp2px(dp: Int): Int {
        // Adds 0.5 before truncating, which rounds to the nearest pixel, e.g. 16dp at density
        // 2.625 is 42.0 + 0.5 -> 42, and at density 2.75 is 44.0 + 0.5 -> 44.
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }
    
    companion object {

        private const val TAG = "SystemArticleActivity"
        private const val INTENT_KEY_ARTICLE_ID = "article_id"

        /**
         * Puts the ID under the same key that initData reads, so the ID reaches the request.
         */
        fun start(context: Context, articleId: Int) {
            val intent = Intent(context, SystemArticleActivity::class.java)
            intent.putExtra(INTENT_KEY_ARTICLE_ID, articleId)
            context.startActivity(intent)
        }
    }
    
    /**
     * 分享文章
     */
    private fun shareArticle() {
        // Nothing happens until a successful load has stored articleData.
        val article = articleData ?: return
        
        val articleId = article.id
        val currentHost = "https://www.host.example/chlx/h5/announcement"
        // The shared link is the fixed page address followed by the article id as the last path
        // segment.
        val url = "$currentHost/${articleId}"
        
        val title = article.title ?: "文章分享"
        
        // 从content字段中提取描述
        var description = ""
        // Uses the content of the first detail of type 0, 4, 7 or 8 whose content is non-empty;
        // later items are ignored once a description is set, e.g. types [1, 0(""), 8("x"), 0("y")]
        // give "x"; with no match the description stays empty.
        article.detail?.forEach { detail ->
            if (description.isEmpty()) {
                when (detail.type) {
                    "0", "4", "7", "8" -> {
                        // type 0 (段落), 4/7 (引用), 8 (列表) 有 content 字段
                        detail.content?.takeIf { it.isNotEmpty() }?.let {
                            description = it
                        }
                    }
                }
            }
        }
        
        // The builder is only configured here and is shown once the link and listener are set.
        val dialog = ShareDialog.Builder(this)

        val umWeb = UMWeb(url)
        umWeb.title = title
        umWeb.description = description
        // A thumbnail is attached only when the article has a cover_url; otherwise the link
        // carries just title and description.
        article.cover_url?.let { coverUrl ->
            umWeb.setThumb(UMImage(this, coverUrl))
        }
        
        // Success and failure each show a toast; starting a share keeps the default behavior and
        // cancelling does nothing.
        dialog.setShareLink(umWeb)
            .setListener(object : UmengShare.OnShareListener {
                override fun onShareStart(platform: Platform?) {
                    super.onShareStart(platform)
                }
                
                override fun onShareSuccess(platform: Platform) {
                    toast("分享成功")
                }
                
                override fun onShareFail(platform: Platform, t: Throwable) {
                    toast("分享失败")
                }
                
                override fun onShareCancel(platform: Platform) {
                }
            })
            .show()
    }
}
