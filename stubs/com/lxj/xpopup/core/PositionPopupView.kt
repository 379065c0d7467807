// Stand-in for the XPopup library (not served by any registry): a small popup system with only the members this app calls.
// Shows the content at the top of the screen, centred, moved down by offsetY.
package com.lxj.xpopup.core

import android.content.Context
import android.view.Gravity

open class PositionPopupView(context: Context) : BasePopupView(context) {

    override fun initPopupContent() {
        super.initPopupContent()
        inflateImplView(this)?.let { addPopupContent(it, Gravity.TOP or Gravity.CENTER_HORIZONTAL) }
    }
}
