/*
 * Adjusts the black toast style: the toast library reads the background, text size and paddings
 * through these overrides. All sizes are converted from sp, so they follow the user's font scale.
 */
package com.cybeto.caihonglvxing.other

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.cybeto.caihonglvxing.R
import com.hjq.smallest.width.sp2px
import com.hjq.toast.style.BlackToastStyle

/**
 *  Toast样式配置
 */
class ToastStyle : BlackToastStyle() {


    override fun getBackgroundDrawable(context: Context): Drawable {
        // 半透明黑色圆角背景
        return GradientDrawable().apply {
            // Alpha 0x88 is 136 of 255, about 53% opaque black.
            setColor(0x88000000.toInt())
            // The corner radius reuses the button_circle_size dimension.
            cornerRadius = context.resources.getDimension(R.dimen.button_circle_size)
        }
    }
    override fun getTextSize(context: Context): Float {
        // 文字大小
        return context.sp2px(14)
    }

    override fun getHorizontalPadding(context: Context): Int {
        // 左右边距
        return context.sp2px( 24).toInt()
    }

    override fun getVerticalPadding(context: Context): Int {
        // 上下边距
        return context.sp2px( 16).toInt()
    }
}
