// Stand-in for the XPopup library (not served by any registry): a small popup system with only the members this app calls.
// Shows the content at the bottom of the screen inside a container that can be dragged down to
// close it (enableDrag). getPopupHeight() > 0 fixes the content height, getMaxHeight() > 0 caps it.
package com.lxj.xpopup.core

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.lxj.xpopup.widget.BottomDragLayout

open class BottomPopupView(context: Context) : BasePopupView(context) {

    protected var bottomPopupContainer: BottomDragLayout? = null

    override fun initPopupContent() {
        super.initPopupContent()
        val container = BottomDragLayout(context, this)
        container.maxHeight = getMaxHeight()
        container.enableDrag(popupInfo.enableDrag)
        inflateImplView(container)?.let { content ->
            val popupHeight = getPopupHeight()
            if (popupHeight > 0) content.layoutParams.height = popupHeight
            container.addView(content)
        }
        container.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addPopupContent(container, Gravity.BOTTOM)
        bottomPopupContainer = container
    }

    override fun prepareShowAnimation(content: View) {
        content.translationY = resources.displayMetrics.heightPixels.toFloat()
    }
}
