/*
 * Builder for a bottom-aligned dialog that slides in from the bottom and shows the copy_dialog
 * layout, with no click handling of its own.
 */
package com.cybeto.caihonglvxing.ui.dialog

import android.content.Context
import android.view.Gravity
import com.cybeto.caihonglvxing.R
import com.hjq.base.BaseDialog
import com.hjq.core.action.AnimAction

class CopyDialog {
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {
        init {
            setContentView(R.layout.copy_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
        }
    }
}
