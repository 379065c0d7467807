// Stand-in for the com.hjq.toast library (not served by any registry): only the members this app calls.
package com.hjq.toast.style

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

/** White text on a rounded black background. */
open class BlackToastStyle {

    open fun getBackgroundDrawable(context: Context): Drawable {
        return GradientDrawable().apply {
            setColor(0xEC000000.toInt())
            cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.resources.displayMetrics)
        }
    }

    open fun getTextSize(context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, context.resources.displayMetrics)

    open fun getHorizontalPadding(context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, context.resources.displayMetrics).toInt()

    open fun getVerticalPadding(context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()

    /** The view the toast shows; its text is set by Toaster. */
    fun createView(context: Context): View {
        val view = TextView(context)
        view.gravity = Gravity.CENTER
        view.setTextColor(Color.WHITE)
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize(context))
        view.setPadding(getHorizontalPadding(context), getVerticalPadding(context), getHorizontalPadding(context), getVerticalPadding(context))
        view.background = getBackgroundDrawable(context)
        return view
    }
}
