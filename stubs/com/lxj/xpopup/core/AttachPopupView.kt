// Stand-in for the XPopup library (not served by any registry): a small popup system with only the members this app calls.
// Shows the content next to the atView: above it for PopupPosition.Top, below it otherwise.
package com.lxj.xpopup.core

import android.content.Context
import android.view.Gravity
import com.lxj.xpopup.enums.PopupPosition

open class AttachPopupView(context: Context) : BasePopupView(context) {

    override fun initPopupContent() {
        super.initPopupContent()
        inflateImplView(this)?.let { addPopupContent(it, Gravity.TOP or Gravity.START) }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val anchor = popupInfo.atView ?: return
        val content = popupContentView ?: return
        val anchorLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorLocation)
        val ownLocation = IntArray(2)
        getLocationOnScreen(ownLocation)
        val contentWidth = content.measuredWidth
        val contentHeight = content.measuredHeight
        val x = (anchorLocation[0] - ownLocation[0] + (anchor.width - contentWidth) / 2)
            .coerceIn(0, maxOf(0, width - contentWidth))
        val y = if (popupInfo.popupPosition == PopupPosition.Top) {
            anchorLocation[1] - ownLocation[1] - contentHeight
        } else {
            anchorLocation[1] - ownLocation[1] + anchor.height
        }.coerceIn(0, maxOf(0, height - contentHeight))
        content.layout(x, y, x + contentWidth, y + contentHeight)
    }
}
