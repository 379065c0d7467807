// Stand-in for the com.hjq.base library (not served by any registry): only the members this app calls.
package com.hjq.base

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes

/** PopupWindow that dims the activity behind it while shown (see [Builder.setBackgroundDimAmount]). */
open class BasePopupWindow(private val popupContext: Context) : PopupWindow(popupContext) {

    private var backgroundDimAmount = 0f

    init {
        setOnDismissListener { setActivityAlpha(1f) }
    }

    override fun showAsDropDown(anchor: View, xoff: Int, yoff: Int, gravity: Int) {
        super.showAsDropDown(anchor, xoff, yoff, gravity)
        // The activity's alpha jumps straight to the dimmed value in this stub, whereas the
        // library's popup animates the change.
        setActivityAlpha(1f - backgroundDimAmount)
    }

    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        setActivityAlpha(1f - backgroundDimAmount)
    }

    private fun setActivityAlpha(alpha: Float) {
        val window = (popupContext as? Activity)?.window ?: return
        val params = window.attributes
        if (params.alpha != alpha) {
            params.alpha = alpha
            window.attributes = params
        }
    }

    /** Collects the content view and window settings, then builds a [BasePopupWindow]. */
    @Suppress("UNCHECKED_CAST")
    open class Builder<B : Builder<B>>(context: Context) {

        private val builderContext: Context = context
        private var contentView: View? = null
        private var width = ViewGroup.LayoutParams.WRAP_CONTENT
        private var height = ViewGroup.LayoutParams.WRAP_CONTENT
        private var animStyle = 0
        private var backgroundDimAmount = 0f
        private var touchable = true
        private var outsideTouchable = false

        fun setContentView(@LayoutRes id: Int): B {
            contentView = LayoutInflater.from(builderContext).inflate(id, FrameLayout(builderContext), false)
            return this as B
        }

        fun setWidth(width: Int): B {
            this.width = width
            return this as B
        }

        fun setHeight(height: Int): B {
            this.height = height
            return this as B
        }

        fun setAnimStyle(@StyleRes id: Int): B {
            animStyle = id
            return this as B
        }

        /** 0 leaves the activity as it is, 1 hides it completely. */
        fun setBackgroundDimAmount(dimAmount: Float): B {
            backgroundDimAmount = dimAmount
            return this as B
        }

        fun setTouchable(touchable: Boolean): B {
            this.touchable = touchable
            return this as B
        }

        fun setOutsideTouchable(touchable: Boolean): B {
            outsideTouchable = touchable
            return this as B
        }

        fun <V : View> findViewById(@IdRes id: Int): V? = contentView?.findViewById(id)

        open fun create(): BasePopupWindow {
            val popupWindow = BasePopupWindow(builderContext)
            popupWindow.contentView = contentView
            popupWindow.width = width
            popupWindow.height = height
            if (animStyle != 0) {
                popupWindow.animationStyle = animStyle
            }
            popupWindow.backgroundDimAmount = backgroundDimAmount
            popupWindow.isTouchable = touchable
            popupWindow.isOutsideTouchable = outsideTouchable
            popupWindow.isFocusable = outsideTouchable
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            return popupWindow
        }
    }
}
