/*
 * Draws a divider below each item of a vertical RecyclerView, or to the right of each item of a
 * horizontal one, skipping the last item. getItemOffsets reserves the divider's thickness in the
 * same place onDraw paints it, so both use the same rule: the drawable's intrinsic size with a
 * floor of one pixel. With no drawable at all, no space is reserved and nothing is drawn.
 */
package com.cybeto.caihonglvxing.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 *    desc   : 带起始缩进的列表分割线（最后一个条目后不画）
 *
 * The divider is [drawable], or the theme's android:listDivider when null; [leftInset] is in dp and
 * is kept free at the start of each line (at the top for a horizontal list).
 */
class InsetDividerItemDecoration(
    context: Context,
    private val orientation: DividerOrientation,
    drawable: Drawable? = null,
    leftInset: Float = 0f
) : RecyclerView.ItemDecoration() {

    private val divider: Drawable? = drawable ?: context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider)).let {
        val value = it.getDrawable(0)
        it.recycle()
        value
    }

    /**
     * The dp inset is converted once here and truncated to whole pixels; e.g. 16dp at density 2.0
     * gives 32px.
     */
    private val insetPx: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftInset, context.resources.displayMetrics).toInt()

    private val bounds = Rect()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val drawable = divider ?: return
        if (isLast(view, parent)) {
            outRect.set(0, 0, 0, 0)
            return
        }
        if (orientation == DividerOrientation.VERTICAL) {
            outRect.set(0, 0, 0, drawable.intrinsicHeight.coerceAtLeast(1))
        } else {
            outRect.set(0, 0, drawable.intrinsicWidth.coerceAtLeast(1), 0)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val drawable = divider ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (isLast(child, parent)) {
                continue
            }
            // These bounds include decorations and margins, so the divider lands inside the offset
            // reserved by getItemOffsets. Adding the translation keeps it attached to a child
            // while the child animates.
            parent.getDecoratedBoundsWithMargins(child, bounds)
            if (orientation == DividerOrientation.VERTICAL) {
                val bottom = bounds.bottom + Math.round(child.translationY)
                val top = bottom - drawable.intrinsicHeight.coerceAtLeast(1)
                drawable.setBounds(parent.paddingLeft + insetPx, top, parent.width - parent.paddingRight, bottom)
            } else {
                val right = bounds.right + Math.round(child.translationX)
                val left = right - drawable.intrinsicWidth.coerceAtLeast(1)
                drawable.setBounds(left, parent.paddingTop + insetPx, right, parent.height - parent.paddingBottom)
            }
            drawable.draw(canvas)
        }
    }

    private fun isLast(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        // Views without an adapter position, such as ones being removed, count as last, so they
        // get no offset and no divider.
        return position == RecyclerView.NO_POSITION || position >= count - 1
    }
}
