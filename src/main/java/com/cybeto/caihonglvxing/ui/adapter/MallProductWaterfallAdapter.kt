/*
 * Binds product list beans into grid cells: the cover image is loaded with Glide, the play icon
 * reflects whether a video URL is present, the name and formatted minimum price are filled in, and
 * tag chips are rebuilt inside a flexbox. All views are looked up lazily as nullables, so each
 * step is skipped when its view is missing from the layout. Because holders are recycled, every
 * bind sets each view's visibility and content again and clears the tag container before adding
 * chips.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.flexbox.FlexboxLayout
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.product.GetProductListApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.other.AppUtils
import com.hjq.base.ktx.lazyFindViewById
import java.util.Locale

class MallProductWaterfallAdapter(context: Context) :
    AppAdapter<GetProductListApi.Bean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_mall_product) {
        private val ivCover: ImageView? by lazyFindViewById(R.id.iv_mall_product_cover)
        private val ivVideoPlay: ImageView? by lazyFindViewById(R.id.iv_mall_product_video_play)
        private val tvName: TextView? by lazyFindViewById(R.id.tv_mall_product_name)
        private val tvPriceYen: TextView? by lazyFindViewById(R.id.tv_mall_product_price_yen)
        private val tvPriceAmount: TextView? by lazyFindViewById(R.id.tv_mall_product_price_amount)
        private val llPriceRow: LinearLayout? by lazyFindViewById(R.id.ll_mall_product_price_row)
        private val flTags: FlexboxLayout? by lazyFindViewById(R.id.fl_mall_product_tags)

        override fun onBindView(position: Int) {
            val item = getItem(position) ?: return
            bindProduct(item)
        }

        private fun bindProduct(product: GetProductListApi.Bean) {
            // Converts 12dp to pixels, rounding half up; at density 3.0 this gives 36.5, which
            // truncates to 36.
            val radiusPx = dp2px(12)
            // CenterCrop runs before RoundedCorners, so the corners are rounded on the already
            // cropped bitmap rather than on the original image.
            ivCover?.let { iv ->
                GlideApp.with(context)
                    .load(product.main_picture)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .transform(MultiTransformation(
                        CenterCrop(),
                        RoundedCorners(radiusPx)
                    ))
                    .into(iv)
            }
            // Visibility is set in both directions so that a recycled cell never keeps the play
            // icon from a previous product.
            ivVideoPlay?.visibility =
                if (product.video_url.isNullOrBlank()) View.GONE else View.VISIBLE
            // A null name becomes an empty string so that stale text from a recycled cell is
            // overwritten.
            tvName?.text = product.name ?: ""
            tvPriceAmount?.text = formatProductPrice(product.min_price)
            bindTags(product.tag_arr)
        }

        // Whole prices are shown without decimals; otherwise trailing zeros are trimmed.
        private fun formatProductPrice(p: Double?): String {
            // A missing price is shown as "0" rather than hiding the amount.
            if (p == null) return "0"
            // A remainder near zero counts as whole: 12.004 has remainder 0.004, so it is shown as
            // "12". abs is needed because the remainder of a negative price is negative.
            if (kotlin.math.abs(p % 1.0) < 0.01) return p.toInt().toString()
            // For example, 12.5 formats as "12.50", then becomes "12.5"; in a locale that uses a
            // decimal comma it becomes "12,5", which is why both separators are trimmed.
            return String.format(Locale.getDefault(), "%.2f", p)
                .trimEnd('0')
                .trimEnd('.', ',')
        }

        private fun bindTags(tags: List<String>?) {
            // Without a tag container the method returns before the price-row margin is adjusted.
            val flTags = flTags ?: return
            // Clears chips left over from the product this holder last showed.
            flTags.removeAllViews()
            // Blank tags are dropped, and a null list is treated as empty.
            val tagList = tags?.filter { it.isNotBlank() } ?: emptyList()
            // The price row gets a 14dp bottom margin only when there are no tags to show below
            // it; otherwise the margin is 0.
            val bottomMargin = if (tagList.isEmpty()) AppUtils.dpToPx(context, 14f) else 0
            (llPriceRow?.layoutParams as? android.view.ViewGroup.MarginLayoutParams)?.let { lp ->
                lp.bottomMargin = bottomMargin
                // The modified params are assigned back so that the view requests a new layout.
                llPriceRow?.layoutParams = lp
            }
            if (tagList.isEmpty()) {
                flTags.visibility = View.GONE
                return
            }
            flTags.visibility = View.VISIBLE
            // Creates one chip per tag, with white 11sp text, 7dp horizontal and 4dp vertical
            // padding, and right and bottom margins that space chips across wrapped lines.
            tagList.forEach { text ->
                val tv = TextView(context).apply {
                    this.text = text
                    setTextColor(0xFFFFFFFF.toInt())
                    textSize = 11f
                    setPadding(
                        AppUtils.dpToPx(context, 7f),
                        AppUtils.dpToPx(context, 4f),
                        AppUtils.dpToPx(context, 7f),
                        AppUtils.dpToPx(context, 4f)
                    )
                    setBackgroundResource(R.drawable.bg_mall_product_tag)
                    layoutParams = FlexboxLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        setMargins(
                            0,
                            0,
                            AppUtils.dpToPx(context, 8f),
                            AppUtils.dpToPx(context, 6f)
                        )
                    }
                }
                flTags.addView(tv)
            }
        }

        private fun dp2px(dp: Int): Int {
            return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
        }
    }
}
