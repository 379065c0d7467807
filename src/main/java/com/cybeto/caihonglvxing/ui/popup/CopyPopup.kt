/*
 * Supplies a BasePopupWindow builder already set to the copy_popup layout, with no behaviour of
 * its own.
 */
package com.cybeto.caihonglvxing.ui.popup

import android.content.Context
import com.cybeto.caihonglvxing.R
import com.hjq.base.BasePopupWindow

class CopyPopup {
    class Builder(context: Context) :
        BasePopupWindow.Builder<Builder>(context){

        init {
            setContentView(R.layout.copy_popup)
        }
    }
}
