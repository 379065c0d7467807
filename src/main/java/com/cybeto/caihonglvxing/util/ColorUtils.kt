/*
 * Each getter looks up one named color resource through ContextCompat on every call, with no
 * caching, so the result follows the configuration of the context passed in.
 */
package com.cybeto.caihonglvxing.util

import android.content.Context
import androidx.core.content.ContextCompat
import com.cybeto.caihonglvxing.R

/**
 * 主题颜色（取自 colors 资源，日夜间由资源目录区分）
 */
object ColorUtils {

    fun getLabelColor(context: Context): Int = ContextCompat.getColor(context, R.color.LabelColor)

    fun getLightLabelColor(context: Context): Int = ContextCompat.getColor(context, R.color.SecondLabelColor)

    fun getAccentColor(context: Context): Int = ContextCompat.getColor(context, R.color.common_accent_color)

    fun getBgColor(context: Context): Int = ContextCompat.getColor(context, R.color.bg_color)

    fun getSecondBgColor(context: Context): Int = ContextCompat.getColor(context, R.color.second_bg_color)
}
