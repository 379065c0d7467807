/*
 * Hosts a bottom panel, the child with id bottom_sheet, that the user drags vertically between a
 * collapsed and an expanded height. Both heights are set in pixels through setPanelHeights, and
 * until both are non-zero the layout behaves as a plain FrameLayout. The intercept and touch
 * methods record the down point and hand the gesture to ViewDragHelper only once a mostly vertical
 * move past touch slop lands on the panel and shouldDragPanel allows it. DragCallback clamps the
 * panel between the two positions, mirrors its top into panelTop and snaps it to one end on
 * release. onLayout reapplies panelTop so relayouts keep the dragged position, and computeScroll
 * drives the settle animations.
 */
package com.cybeto.caihonglvxing.ui.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import androidx.recyclerview.widget.RecyclerView

import com.cybeto.caihonglvxing.R

import kotlin.math.abs

class DraggablePanelLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val dragHelper = ViewDragHelper.create(this, 1f, DragCallback())
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val panelRect = Rect()

    private var panelView: View? = null
    private var scrollableView: RecyclerView? = null
    private var minHeight = 0
    private var maxHeight = 0
    /**
     * Int.MIN_VALUE marks "not yet laid out", so the first onLayout places the panel collapsed.
     */
    private var panelTop = Int.MIN_VALUE
    private var downX = 0f
    private var downY = 0f
    /**
     * Reset on every ACTION_DOWN in onInterceptTouchEvent; once true, onTouchEvent feeds every
     * event to the helper.
     */
    private var isDraggingPanel = false

    fun setScrollableView(recyclerView: RecyclerView?) {
        scrollableView = recyclerView
    }

    /**
     * The panel is always given maxHeight, so when collapsed only its top minHeight pixels show.
     * Example: parent 2000, min 300, max 1200 gives expanded top 800 and collapsed top 1700.
     */
    fun setPanelHeights(minHeightPx: Int, maxHeightPx: Int) {
        minHeight = minHeightPx
        maxHeight = maxHeightPx
        panelView?.let { panel ->
            val params = panel.layoutParams
            params.height = maxHeight
            panel.layoutParams = params
        }
        requestLayout()
    }

    fun togglePanel() {
        if (maxHeight == 0 || minHeight == 0) return
        // A panel at or above the expanded top collapses; any other position, including part-way,
        // expands.
        val targetTop = if (panelTop <= expandedTop()) collapsedTop() else expandedTop()
        dragHelper.smoothSlideViewTo(requirePanel(), 0, targetTop)
        ViewCompat.postInvalidateOnAnimation(this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        panelView = findViewById(R.id.bottom_sheet)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (panelView == null || maxHeight == 0 || minHeight == 0) {
            return super.onInterceptTouchEvent(ev)
        }

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                isDraggingPanel = false
                // The helper gets the down so it knows the starting pointer later, and returning
                // false leaves the press with the children.
                dragHelper.processTouchEvent(ev)
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                val dy = ev.y - downY
                if (abs(dy) > abs(dx) && abs(dy) > touchSlop && shouldDragPanel(ev, dy)) {
                    isDraggingPanel = true
                    return dragHelper.shouldInterceptTouchEvent(ev)
                }
            }
        }
        // Up, cancel and unqualified moves never steal the gesture.
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (panelView == null || maxHeight == 0 || minHeight == 0) {
            return super.onTouchEvent(event)
        }
        if (isDraggingPanel) {
            // Every later event, including the up, goes to the helper so it can release and settle
            // the panel.
            dragHelper.processTouchEvent(event)
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // No child took a press on the panel, so the layout keeps the gesture to watch for a drag.
                requirePanel().getHitRect(panelRect)
                return panelRect.contains(event.x.toInt(), event.y.toInt())
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                // Same test as in onInterceptTouchEvent, for presses on the panel that no child
                // consumed.
                if (abs(dy) > abs(dx) && abs(dy) > touchSlop && shouldDragPanel(event, dy)) {
                    isDraggingPanel = true
                    dragHelper.processTouchEvent(event)
                }
                return true
            }
        }
        return false
    }

    override fun computeScroll() {
        // Returns true while a settle animation still has frames left, so another frame is
        // requested until it ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val panel = panelView ?: return
        if (minHeight == 0 || maxHeight == 0) return
        panelTop = if (panelTop == Int.MIN_VALUE) {
            collapsedTop()
        } else {
            // Later layouts clamp, so a panel dragged past new bounds after setPanelHeights is
            // pulled back inside.
            panelTop.coerceIn(expandedTop(), collapsedTop())
        }
        panel.layout(panel.left, panelTop, panel.right, panelTop + panel.measuredHeight)
    }

    private fun shouldDragPanel(event: MotionEvent, dy: Float): Boolean {
        val panel = panelView ?: return false
        panel.getHitRect(panelRect)
        if (!panelRect.contains(event.x.toInt(), event.y.toInt())) return false

        val list = scrollableView
        // A missing list counts as unable to scroll, so the list must reach its top before a
        // downward drag moves the panel.
        val listCanScrollUp = list?.canScrollVertically(-1) == true
        if (listCanScrollUp) return false

        // Positive dy is downward, so this refuses to drag further in the direction the panel
        // already sits at its limit.
        if (dy > 0 && panelTop >= collapsedTop()) return false
        if (dy < 0 && panelTop <= expandedTop()) return false
        return true
    }

    /**
     * Both positions are measured up from this layout's bottom edge.
     */
    private fun expandedTop(): Int = height - maxHeight

    private fun collapsedTop(): Int = height - minHeight

    private fun requirePanel(): View = panelView ?: throw IllegalStateException("Panel not found")

    private inner class DragCallback : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            return child == panelView
        }

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            return top.coerceIn(expandedTop(), collapsedTop())
        }

        override fun getViewVerticalDragRange(child: View): Int = maxHeight - minHeight

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            panelTop = top
            invalidate()
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // A fast fling decides the direction; otherwise snap to the nearer position
            val targetTop = when {
                yvel > 800f -> collapsedTop()
                yvel < -800f -> expandedTop()
                // Example: top 1300, collapsed 1700, expanded 800 gives distances 400 and 500, so
                // the panel collapses.
                abs(panelTop - collapsedTop()) < abs(panelTop - expandedTop()) -> collapsedTop()
                else -> expandedTop()
            }
            // This starts the settle, and computeScroll continues it frame by frame.
            dragHelper.settleCapturedViewAt(0, targetTop)
            ViewCompat.postInvalidateOnAnimation(this@DraggablePanelLayout)
        }
    }
}
