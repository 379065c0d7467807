/*
 * Fills a vertical LinearLayout with rows of up to three rounded, center-cropped comment images
 * loaded through Glide, and hides the container when there are none. Tapping any image opens the
 * preview on the whole list at that image.
 */
package com.cybeto.caihonglvxing.ui.activity.mall

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.ui.activity.common.ImagePreviewActivity

/**
 * 商品评论图片绑定：每行 3 张分行展示，点击后预览整组图片。
 */
object MallCommentImages {

    /**
     * 把 [urls] 渲染到 [container] 中，超过每行列数时换行。
     */
    fun bind(container: LinearLayout?, urls: List<String>, context: Context) {
        // A null container is ignored; otherwise old rows are always cleared first so that
        // rebinding a reused view does not stack images.
        if (container == null) return

        container.removeAllViews()
        if (urls.isEmpty()) {
            container.visibility = View.GONE
            return
        }

        container.visibility = View.VISIBLE
        val imageSizePx = context.resources.getDimensionPixelSize(R.dimen.dp_100)
        val marginPx = context.resources.getDimensionPixelSize(R.dimen.dp_4)

        var rowLayout: LinearLayout? = null
        urls.forEachIndexed { index, url ->
            if (index % 3 == 0) {
                rowLayout = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                container.addView(rowLayout)
            }

            val imageView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // Each image is a fixed dp_100 square with dp_4 margin on all sides, so a full row
                // is three squares plus six margins wide.
                val lp = LinearLayout.LayoutParams(imageSizePx, imageSizePx)
                lp.setMargins(marginPx, marginPx, marginPx, marginPx)
                layoutParams = lp
            }
            val cornerRadius = context.resources.getDimensionPixelSize(R.dimen.dp_4)
            // Placeholder and error use the same drawable, so a failed load looks the same as one
            // still in progress.
            GlideApp.with(context)
                .load(url)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .transform(MultiTransformation(CenterCrop(), RoundedCorners(cornerRadius)))
                .into(imageView)
            imageView.setOnClickListener {
                // The preview gets a copy of the whole url list and the tapped index, not just the
                // single image.
                ImagePreviewActivity.start(context, urls.toMutableList(), index)
            }
            // rowLayout is never null here, because index 0 always creates the first row before
            // any image is added.
            rowLayout?.addView(imageView)
        }
    }
}
