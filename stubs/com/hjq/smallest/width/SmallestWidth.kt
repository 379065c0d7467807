// Stand-in for the com.hjq.smallest.width library (not served by any registry): only the members this app calls.
// dp / sp to pixels with the display metrics.
package com.hjq.smallest.width

import android.content.Context
import android.util.TypedValue
import android.view.View

fun Context.dp2px(value: Int): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics)

fun View.dp2px(value: Int): Float = context.dp2px(value)

@JvmName("dp2pxOf")
fun dp2px(context: Context, value: Int): Float = context.dp2px(value)

fun Context.sp2px(value: Int): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value.toFloat(), resources.displayMetrics)
