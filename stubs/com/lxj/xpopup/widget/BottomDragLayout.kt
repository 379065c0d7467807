// Stand-in for the XPopup library (not served by any registry): a small popup system with only the members this app calls.
// The container of a BottomPopupView: caps its height and, when drag is enabled, follows a
// downward drag and closes the popup once dragged past a third of its height.
package com.lxj.xpopup.widget

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.content.Context
import com.lxj.xpopup.core.BasePopupView

class BottomDragLayout(context: Context, private val popup: BasePopupView) : FrameLayout(context) {

    var maxHeight: Int = 0

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var dragEnabled = true
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    fun enableDrag(enable: Boolean) {
        dragEnabled = enable
    }

    fun dismissOnTouchOutside(dismiss: Boolean) {
        popup.popupInfo.isDismissOnTouchOutside = dismiss
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        if (maxHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            val available = MeasureSpec.getSize(heightMeasureSpec)
            val size = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) maxHeight else minOf(maxHeight, available)
            heightSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (!dragEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.rawY - downY > touchSlop && !canScrollUp(this, downX, downY)) dragging = true
            }
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!dragEnabled) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.rawY
            MotionEvent.ACTION_MOVE -> translationY = maxOf(0f, event.rawY - downY)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                if (translationY > height / 3f) popup.dismiss() else animate().translationY(0f).start()
            }
        }
        return true
    }

    /** Whether a view under the screen point can still scroll its content up. */
    private fun canScrollUp(view: View, x: Float, y: Float): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        if (x < location[0] || x > location[0] + view.width || y < location[1] || y > location[1] + view.height) {
            return false
        }
        if (view.canScrollVertically(-1)) return true
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (canScrollUp(view.getChildAt(i), x, y)) return true
            }
        }
        return false
    }
}
