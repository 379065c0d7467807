// Stand-in for the com.hjq.base library (not served by any registry): only the members this app calls.
package com.hjq.base

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import com.hjq.core.action.AnimAction

/** A [BaseDialog] spanning the screen width at the bottom edge, sliding in from below. */
open class BottomSheetDialog(context: Context) : BaseDialog(context) {

    init {
        window?.let { window ->
            window.setGravity(Gravity.BOTTOM)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setWindowAnimations(AnimAction.ANIM_BOTTOM)
        }
    }
}
