/*
 * Binds each of the user's own comments to a row showing the SKU thumbnail, product and SKU names,
 * a relative time, a five-star score, the text and the comment images. Tapping the thumbnail opens
 * MallProductDetailActivity for that product. The star views are looked up by id on every bind,
 * while the other views come from lazyFindViewById delegates. The image row is handed to
 * MallCommentImages.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.order.GetOrderMyCommentsApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.ui.activity.mall.MallCommentImages
import com.cybeto.caihonglvxing.ui.activity.mall.MallProductDetailActivity
import com.cybeto.caihonglvxing.util.TimeUtil
import com.hjq.base.ktx.lazyFindViewById

/**
 * 我的评论页 RecyclerView 适配器
 *
 * 展示 [GetOrderMyCommentsApi.Bean] 列表，评论图片由 [MallCommentImages] 绑定。
 */
class MallMyCommentAdapter(context: Context) : AppAdapter<GetOrderMyCommentsApi.Bean>(context) {

    /**
     * Drawable ids for a filled star and an empty star; every star view gets one of the two on
     * each bind.
     */
    private val starHighlight = R.drawable.star_hight
    private val starGray = R.drawable.star_gray

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): AppAdapter<GetOrderMyCommentsApi.Bean>.AppViewHolder = ViewHolder()

    inner class ViewHolder : AppAdapter<GetOrderMyCommentsApi.Bean>
        .AppViewHolder(R.layout.item_mall_my_comment) {

        private val ivSku: ImageView? by lazyFindViewById(R.id.iv_mall_comment_sku)
        private val tvProductName: TextView? by lazyFindViewById(R.id.tv_mall_comment_product_name)
        private val tvSkuName: TextView? by lazyFindViewById(R.id.tv_mall_comment_sku_name)
        private val tvTime: TextView? by lazyFindViewById(R.id.tv_mall_comment_time)
        private val tvContent: TextView? by lazyFindViewById(R.id.tv_mall_comment_content)
        private val llImages: LinearLayout? by lazyFindViewById(R.id.ll_mall_comment_images)

        // The five star views in display order; each id's index is compared with the score.
        private val starIds = intArrayOf(
            R.id.iv_star_0, R.id.iv_star_1, R.id.iv_star_2, R.id.iv_star_3, R.id.iv_star_4,
        )

        override fun onBindView(position: Int) {
            // A null item returns early and leaves the row as it was last bound.
            val data = getItem(position) ?: return

            tvProductName?.text = data.product_name.orEmpty()
            tvSkuName?.text = data.sku_name.orEmpty()
            tvTime?.text = TimeUtil.getRelativeTime(data.created_at)

            ivSku?.setOnClickListener {
                MallProductDetailActivity.start(context, data.product_id)
            }
            // The radius is read in pixels on each bind. CenterCrop runs before RoundedCorners, so
            // the corners are cut from the cropped frame. The placeholder also stands in when the
            // load fails.
            val cornerRadius = context.resources.getDimensionPixelSize(R.dimen.dp_4)
            val thumbUrl = data.sku_image
            ivSku?.let { target ->
                GlideApp.with(context)
                    .load(thumbUrl)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .transform(MultiTransformation(CenterCrop(), RoundedCorners(cornerRadius)))
                    .into(target)
            }

            // The score is clamped so it fits the five stars. A score of 3 lights indices 0 to 2,
            // a null score shows all gray, and 7 lights all five.
            val score = (data.score ?: 0).coerceIn(0, 5)
            starIds.forEachIndexed { index, starId ->
                val star = itemView.findViewById<ImageView>(starId)
                star.setImageResource(if (index < score) starHighlight else starGray)
            }

            tvContent?.text = data.comment.orEmpty()

            // 评论图片：复用 MallCommentImages
            MallCommentImages.bind(llImages, data.image_url_arr.orEmpty(), context)
        }
    }
}
