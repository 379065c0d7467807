// Stand-in for the XPopup library (not served by any registry): a small popup system with only the members this app calls.
// Shows the content in the middle of the screen.
package com.lxj.xpopup.core

import android.content.Context
import android.view.Gravity

open class CenterPopupView(context: Context) : BasePopupView(context) {

    override fun initPopupContent() {
        super.initPopupContent()
        inflateImplView(this)?.let { addPopupContent(it, Gravity.CENTER) }
    }
}
