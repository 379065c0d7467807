/*
 * Shows one mall product's details: the id comes from the launching intent, the detail is fetched
 * from the server and then bound into a fixed layout. initView reads the id and wires every click
 * handler, initData checks the id and calls loadDetail, and a successful load hands the bean to
 * bindDetail, which also fills tags, service info and the comment preview. The name, main picture
 * and video url fields are written only by bindDetail and read later by the click handlers, so a
 * click before the load returns passes nulls to the SKU dialog and the video cover does nothing.
 * onResume refreshes the coupon row on its own, separately from the detail load.
 */
package com.cybeto.caihonglvxing.ui.activity.mall

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.flexbox.FlexboxLayout
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.coupon.GetCouponPublicApi
import com.cybeto.caihonglvxing.http.api.product.GetProductDetailApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.ui.activity.account.LoginActivity
import com.cybeto.caihonglvxing.ui.activity.chat.ChatActivity
import com.cybeto.caihonglvxing.ui.activity.post.VideoPlayerActivity
import com.cybeto.caihonglvxing.ui.dialog.ChooseProductSkuDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

import java.util.Locale

import kotlin.math.abs

/**
 * 商城详情
 */
class MallProductDetailActivity : AppActivity() {

    private val ivMain by lazyFindViewById<ImageView>(R.id.iv_mall_product_detail_main)
    private val flVideoCover by lazyFindViewById<View>(R.id.fl_mall_product_detail_video_cover)
    private val ivVideoCover by lazyFindViewById<ImageView>(R.id.iv_mall_product_detail_video_cover)
    private val tvName by lazyFindViewById<TextView>(R.id.tv_mall_product_detail_name)
    private val tvPrice by lazyFindViewById<TextView>(R.id.tv_mall_product_detail_price)
    private val ivGetCoupon by lazyFindViewById<ImageView>(R.id.iv_mall_product_detail_get_coupon)
    private val flTags by lazyFindViewById<FlexboxLayout>(R.id.fl_mall_product_detail_tags)
    private val llRowCoupon by lazyFindViewById<LinearLayout>(R.id.ll_mall_product_detail_row_coupon)
    private val tvCouponValue by lazyFindViewById<TextView>(R.id.tv_mall_product_detail_coupon_value)
    private val tvServiceReturn by lazyFindViewById<TextView>(R.id.tv_mall_product_detail_service_return)
    private val tvServiceRule by lazyFindViewById<TextView>(R.id.tv_mall_product_detail_service_rule)
    private val tvCommentTitle by lazyFindViewById<TextView>(R.id.tv_mall_product_detail_comment_title)
    private val llCommentViewAll by lazyFindViewById<LinearLayout>(R.id.ll_mall_product_detail_comment_view_all)
    private val llCommentItems by lazyFindViewById<LinearLayout>(R.id.ll_mall_product_detail_comment_items)
    private val tvDesc by lazyFindViewById<TextView>(R.id.tv_mall_product_detail_desc)
    private val tvImagesTitle by lazyFindViewById<TextView>(R.id.tv_mall_product_detail_images_title)
    private val llDetailImages by lazyFindViewById<LinearLayout>(R.id.ll_mall_product_detail_images)
    private val btnCustomer by lazyFindViewById<ImageButton>(R.id.btn_mall_product_detail_customer)
    private val btnAddCart by lazyFindViewById<View>(R.id.btn_mall_product_add_cart)
    private val btnBuyNow by lazyFindViewById<View>(R.id.btn_mall_product_buy_now)

    /**
     * Stays 0 until initView reads the extra; any value of zero or below is treated as invalid by
     * initData.
     */
    private var productId = 0
    /**
     * Set from the loaded bean in bindDetail and passed to the SKU dialog; null until the detail
     * arrives.
     */
    private var productName: String? = null
    private var mainPictureUrl: String? = null
    /**
     * Holds a url only when both the video url and its cover are non-blank; otherwise bindDetail
     * resets it to null, which disables the cover click.
     */
    private var productVideoUrl: String? = null

    override fun getLayoutId(): Int = R.layout.activity_mall_product_detail

    override fun initView() {
        // A missing extra yields 0, which initData rejects.
        productId = intent.getIntExtra(EXTRA_PRODUCT_ID, 0)
        setTitle(R.string.mall_product_detail_title)

        // Customer service needs a logged-in user; a logged-out tap opens login instead and stops
        // there.
        btnCustomer?.setOnClickListener {
            if (!UserCacheManager.getUserIsLogin()) {
                LoginActivity.start(this)
                return@setOnClickListener
            }
            ChatActivity.start(this, null, "2", "客服")
        }

        // Both buttons build the same dialog and differ only in entry mode; the id, picture and
        // name are read when the button is tapped, not when the listener is set.
        btnAddCart?.setOnClickListener {
            ChooseProductSkuDialog(
                this,
                ChooseProductSkuDialog.SkuEnterFrom.ADD_CART,
                productId,
                mainPictureUrl,
                productName
            ).show()
        }
        btnBuyNow?.setOnClickListener {
            ChooseProductSkuDialog(
                this,
                ChooseProductSkuDialog.SkuEnterFrom.BUY_NOW,
                productId,
                mainPictureUrl,
                productName
            ).show()
        }

        ivGetCoupon?.setOnClickListener { PublicCouponActivity.start(this) }
        // Unlike the get-coupon image, the user's own coupon row requires login.
        llRowCoupon?.setOnClickListener {
            if (!UserCacheManager.getUserIsLogin()) {
                LoginActivity.start(this)
                return@setOnClickListener
            }
            MyCouponActivity.start(this)
        }
        llCommentViewAll?.setOnClickListener {
            MallProductCommentsActivity.start(this, productId)
        }
        flVideoCover?.setOnClickListener {
            // Copied into a local so the blank check and the launch see the same value.
            val url = productVideoUrl
            if (!url.isNullOrBlank()) {
                VideoPlayerActivity.start(this, url, false, productName)
            }
        }
    }

    /**
     * Runs on every resume, so the coupon count is fetched again after the user returns from any
     * screen this activity opens, such as the coupon pages.
     */
    override fun onResume() {
        super.onResume()
        refreshCouponRowText()
    }

    override fun initData() {
        // A zero or negative id, which is what a missing extra gives, ends the screen with a toast
        // before any request is sent.
        if (productId <= 0) {
            toast(R.string.mall_product_detail_load_fail)
            finish()
            return
        }
        loadDetail()
    }

    /**
     * Logged-out users get the "none" text with no request. Logged-in users get one page of at
     * most 50 coupons with status 0, and the shown count is the size of that page, so it never
     * exceeds 50.
     */
    private fun refreshCouponRowText() {
        if (!UserCacheManager.getUserIsLogin()) {
            tvCouponValue?.setText(R.string.mall_product_detail_extra_coupon_none)
            return
        }
        EasyHttp.get(this)
            .api(
                GetCouponPublicApi()
                    .setPage(1)
                    .setPageSize(50)
                    .setStatus(0)
                    .build()
            )
            .request(object : HttpCallbackProxy<HttpData<List<GetCouponPublicApi.Bean>?>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetCouponPublicApi.Bean>?>) {
                    // An unsuccessful result, an empty list and a network failure all fall back to
                    // the same "none" text.
                    if (!result.isRequestSuccess) {
                        tvCouponValue?.setText(R.string.mall_product_detail_extra_coupon_none)
                        return
                    }
                    // Null entries are dropped before counting, so a list of [a, null, b] shows a
                    // count of 2.
                    val list = result.data?.filterNotNull().orEmpty()
                    if (list.isEmpty()) {
                        tvCouponValue?.setText(R.string.mall_product_detail_extra_coupon_none)
                    } else {
                        tvCouponValue?.text = getString(R.string.mall_product_detail_coupon_count_fmt, list.size)
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    tvCouponValue?.setText(R.string.mall_product_detail_extra_coupon_none)
                }
            })
    }

    /**
     * Every failure path closes the screen. For a server-side failure the server's message is
     * preferred, and the generic load-fail text is used only when that message is null or empty.
     */
    private fun loadDetail() {
        EasyHttp.get(this)
            .api(GetProductDetailApi().setProductId(productId).build())
            .request(object : HttpCallbackProxy<HttpData<GetProductDetailApi.Bean?>>(this) {
                override fun onHttpSuccess(result: HttpData<GetProductDetailApi.Bean?>) {
                    if (!result.isRequestSuccess) {
                        var msg: CharSequence? = result.message
                        if (msg.isNullOrEmpty()) {
                            msg = getString(R.string.mall_product_detail_load_fail)
                        }
                        toast(msg)
                        finish()
                        return
                    }
                    val bean = result.data
                    if (bean == null) {
                        toast(R.string.mall_product_detail_load_fail)
                        finish()
                        return
                    }
                    bindDetail(bean)
                }

                // Closes the screen after the proxy's own failure handling, with no extra toast of
                // its own.
                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    finish()
                }
            })
    }

    /**
     * Stores the name and picture for the SKU dialogs before touching any views; each section
     * below hides itself when its data is blank.
     */
    private fun bindDetail(bean: GetProductDetailApi.Bean) {
        mainPictureUrl = bean.main_picture
        productName = bean.name
        val main = bean.main_picture
        if (!main.isNullOrBlank()) {
            ivMain?.visibility = View.VISIBLE
            ivMain?.let {
                GlideApp.with(this)
                    .load(main)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .centerCrop()
                    .into(it)
            }
        } else {
            ivMain?.visibility = View.GONE
        }

        val vUrl = bean.video_url
        val vCover = bean.video_cover_url
        // The video block needs both the url and the cover. If either is missing, the field and
        // the cover image are cleared and the block is hidden.
        if (!vUrl.isNullOrBlank() && !vCover.isNullOrBlank()) {
            productVideoUrl = vUrl
            flVideoCover?.visibility = View.VISIBLE
            // CenterCrop runs before RoundedCorners inside MultiTransformation, so the corners are
            // rounded on the already cropped bitmap.
            val radius = resources.getDimensionPixelSize(R.dimen.mall_product_video_cover_corner_radius)
            ivVideoCover?.let {
                GlideApp.with(this)
                    .load(vCover)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .transform(MultiTransformation(CenterCrop(), RoundedCorners(radius)))
                    .into(it)
            }
        } else {
            productVideoUrl = null
            flVideoCover?.visibility = View.GONE
            ivVideoCover?.setImageDrawable(null)
        }
        tvName?.text = bean.name.orEmpty()
        tvPrice?.text = formatPriceDisplay(bean)

        bindTags(bean.tag_arr)
        bindExtraInfo(bean)

        val desc = bean.detail
        if (!desc.isNullOrBlank()) {
            tvDesc?.visibility = View.VISIBLE
            tvDesc?.text = desc
        } else {
            tvDesc?.visibility = View.GONE
        }

        // Blank urls are dropped, and the container is emptied before images are added, so binding
        // again does not duplicate them.
        val images = bean.detail_url_arr?.filter { it.isNotBlank() }.orEmpty()
        llDetailImages?.removeAllViews()
        if (images.isEmpty()) {
            tvImagesTitle?.visibility = View.GONE
            return
        }
        tvImagesTitle?.visibility = View.VISIBLE
        for (url in images) {
            // Each image is full width with WRAP_CONTENT height; adjustViewBounds lets the height
            // follow the loaded image's aspect ratio.
            val iv = ImageView(this)
            iv.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            iv.adjustViewBounds = true
            iv.scaleType = ImageView.ScaleType.FIT_CENTER
            iv.setBackgroundColor(ContextCompat.getColor(this, R.color.second_bg_color))
            GlideApp.with(this)
                .load(url)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(iv)
            llDetailImages?.addView(iv)
        }
    }

    private fun bindExtraInfo(bean: GetProductDetailApi.Bean) {
        // Only an explicit true counts as returnable; both null and false show the "no" text.
        tvServiceReturn?.text = if (bean.can_return == true) {
            getString(R.string.mall_product_detail_extra_return_yes)
        } else {
            getString(R.string.mall_product_detail_extra_return_no)
        }
        val rule = bean.service
        if (!rule.isNullOrBlank()) {
            tvServiceRule?.visibility = View.VISIBLE
            tvServiceRule?.text = rule
        } else {
            tvServiceRule?.visibility = View.GONE
        }
        bindCommentSection(bean)
    }

    /**
     * The title uses the server's comment_count rather than the list size, while the preview shows
     * at most the first two non-null comments.
     */
    private fun bindCommentSection(bean: GetProductDetailApi.Bean) {
        val count = bean.comment_count ?: 0
        tvCommentTitle?.text = getString(R.string.mall_product_detail_comment_title_fmt, count)

        llCommentItems?.removeAllViews()
        val all = bean.comments?.filterNotNull().orEmpty()
        val preview = all.take(2)
        if (preview.isEmpty()) {
            llCommentItems?.visibility = View.GONE
            return
        }
        llCommentItems?.visibility = View.VISIBLE
        val gap = resources.getDimensionPixelSize(R.dimen.dp_8)
        // Inflating with the parent but attachToRoot false gives the row LinearLayout params from
        // its XML root; addView attaches it after binding.
        preview.forEachIndexed { index, c ->
            val row = layoutInflater.inflate(
                R.layout.item_mall_product_detail_preview_comment,
                llCommentItems,
                false,
            )
            // The first row keeps its inflated params; each later row gets fresh params with a top
            // margin of gap, which spaces the rows apart.
            if (index > 0) {
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                params.topMargin = gap
                row.layoutParams = params
            }
            MallProductCommentBinder.bind(row, c, this)
            llCommentItems?.addView(row)
        }
    }

    /**
     * Blank tags are removed. Each remaining tag becomes a white 11sp chip with 7dp horizontal and
     * 4dp vertical padding, plus right and bottom margins that space the chips when the flexbox
     * wraps them.
     */
    private fun bindTags(tags: List<String>?) {
        flTags?.removeAllViews()
        val list = tags?.filter { it.isNotBlank() }.orEmpty()
        if (list.isEmpty()) {
            flTags?.visibility = View.GONE
            return
        }
        // flTags comes from a lazy lookup and may be null; without it there is nothing to fill.
        val container = flTags ?: return
        container.visibility = View.VISIBLE
        for (t in list) {
            val tv = TextView(this)
            tv.text = t
            tv.setTextColor(Color.WHITE)
            tv.textSize = 11f
            tv.setPadding(
                AppUtils.dpToPx(this, 7f),
                AppUtils.dpToPx(this, 4f),
                AppUtils.dpToPx(this, 7f),
                AppUtils.dpToPx(this, 4f),
            )
            tv.setBackgroundResource(R.drawable.bg_mall_product_tag)
            val lp = FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT,
                FlexboxLayout.LayoutParams.WRAP_CONTENT,
            )
            lp.setMargins(0, 0, AppUtils.dpToPx(this, 8f), AppUtils.dpToPx(this, 6f))
            tv.layoutParams = lp
            flTags?.addView(tv)
        }
    }

    /**
     * Examples: min 12.0 and max 12.005 differ by less than 0.01 and show "12"; min 9.9 and max
     * 19.0 show "9.9 - 19"; only one price present shows that price; neither present shows "0".
     */
    private fun formatPriceDisplay(bean: GetProductDetailApi.Bean): String {
        val min = bean.min_price
        val max = bean.max_price
        if (min == null && max == null) return "0"
        if (min != null && max != null && abs(min - max) < 0.01) {
            return formatOnePrice(min)
        }
        if (min != null && max != null) {
            return "${formatOnePrice(min)} - ${formatOnePrice(max)}"
        }
        // Reached only when exactly one price is non-null, so max is non-null whenever min is
        // null.
        return formatOnePrice(min ?: max!!)
    }

    /**
     * A fraction under 0.01 counts as a whole number and is truncated, so 25.004 gives "25".
     * Otherwise the value is formatted to two decimals and trailing zeros and the separator are
     * trimmed: 9.90 gives "9.9", and 25.996 rounds to "26.00" and ends as "26". The comma trim
     * covers locales that use a decimal comma, where 9.90 prints as "9,90" and becomes "9,9". abs
     * keeps negative remainders, such as -3.5 % 1 = -0.5, on the right branch.
     */
    private fun formatOnePrice(v: Double): String {
        return if (abs(v % 1.0) < 0.01) {
            v.toInt().toString()
        } else {
            String.format(Locale.getDefault(), "%.2f", v).trimEnd('0').trimEnd('.', ',')
        }
    }

    companion object {
        private const val EXTRA_PRODUCT_ID = "extra_product_id"

        /**
         * Puts the id under the same key that initView reads back with a default of 0.
         */
        fun start(context: Context, productId: Int) {
            context.startActivity(
                Intent(context, MallProductDetailActivity::class.java).apply {
                    putExtra(EXTRA_PRODUCT_ID, productId)
                },
            )
        }
    }
}
