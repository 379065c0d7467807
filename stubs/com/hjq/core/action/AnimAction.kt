// Stand-in for the com.hjq.core library (not served by any registry): only the members this app calls.
package com.hjq.core.action

/** Window animation styles for dialogs, taken from the framework's own styles. */
interface AnimAction {

    companion object {
        /** Fade in and out. */
        val ANIM_ALPHA: Int = android.R.style.Animation_Toast

        /** Slide up from and back down to the bottom edge. */
        val ANIM_BOTTOM: Int = android.R.style.Animation_InputMethod
    }
}
