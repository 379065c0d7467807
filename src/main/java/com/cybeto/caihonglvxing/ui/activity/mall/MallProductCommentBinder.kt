/*
 * Fills one comment row of the product preview from a ProductComment: nickname and avatar,
 * relative time, optional spec name, a five-star score and attached images. bind looks up each
 * child view by id under root on every call and sets every field. That means a row reused for
 * another comment shows nothing from the earlier one, as long as the layout contains these ids.
 * The image strip is passed on to MallCommentImages.bind.
 */
package com.cybeto.caihonglvxing.ui.activity.mall

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.api.product.GetProductDetailApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.util.TimeUtil

/**
 * 商城商品预览页的单条评论行渲染——头像 / 昵称 / 时间 / 规格名 / 星级 / 文本 / 图片。
 */
object MallProductCommentBinder {

    fun bind(root: View, item: GetProductDetailApi.ProductComment, context: Context) {
        val avatar: ImageView = root.findViewById(R.id.iv_mall_product_preview_comment_avatar)
        val nickname: TextView = root.findViewById(R.id.tv_mall_product_preview_comment_nickname)
        val time: TextView = root.findViewById(R.id.tv_mall_product_preview_comment_time)
        val skuName: TextView = root.findViewById(R.id.tv_mall_product_preview_comment_sku)
        val text: TextView = root.findViewById(R.id.tv_mall_product_preview_comment_content)
        val images: LinearLayout = root.findViewById(R.id.ll_mall_product_preview_comment_images)
        val stars = intArrayOf(
            R.id.iv_mall_preview_star_0,
            R.id.iv_mall_preview_star_1,
            R.id.iv_mall_preview_star_2,
            R.id.iv_mall_preview_star_3,
            R.id.iv_mall_preview_star_4,
        )
        val starHigh = R.drawable.star_hight
        val starLow = R.drawable.star_gray
        //如果是匿名的字段才是true,
        val isAnonymous = item.is_anonymous == true
        // Anonymous comments and blank nicknames show the same anonymous label.
        nickname.text = when {
            isAnonymous -> context.getString(R.string.mall_product_comment_anonymous)
            item.nickname.isNullOrBlank() -> context.getString(R.string.mall_product_comment_anonymous)
            else -> item.nickname
        }
        // For anonymous comments the model is null, so Glide shows the placeholder instead of a
        // real avatar. The new request also replaces whatever an earlier bind loaded into this
        // view.
        GlideApp.with(context)
            .load(if (isAnonymous) null else item.avatar)
            .placeholder(R.drawable.placeholder)
            .error(R.drawable.placeholder)
            .circleCrop()
            .into(avatar)

        time.text = TimeUtil.getRelativeTime(item.created_at)
        val sku = item.sku_name
        if (!sku.isNullOrBlank()) {
            // VISIBLE is set again here because a reused row may have been hidden by an earlier
            // bind.
            skuName.visibility = View.VISIBLE
            skuName.text = sku
        } else {
            // GONE rather than INVISIBLE, so the row closes the gap when there is no spec name.
            skuName.visibility = View.GONE
        }
        // Always set, so a reused row never keeps text from a previous comment.
        text.text = item.comment.orEmpty()
        // Clamped so any score fits five stars: null or negative lights none, and 7 lights all 5.
        val score = (item.score ?: 0).coerceIn(0, 5)
        // Stars whose index is below score are lit. For example, score 3 lights stars 0 to 2 and
        // greys stars 3 and 4.
        for (i in stars.indices) {
            root.findViewById<ImageView>(stars[i])
                .setImageResource(if (i < score) starHigh else starLow)
        }
        // A null image list is passed as an empty list, so the helper always gets a list.
        MallCommentImages.bind(images, item.image_url_arr ?: emptyList(), context)
    }
}
