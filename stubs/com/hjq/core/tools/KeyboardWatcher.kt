// Stand-in for the com.hjq.core library (not served by any registry): only the members this app calls.
package com.hjq.core.tools

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/** Reports the soft keyboard opening and closing, judged from the visible height of the activity's window. */
class KeyboardWatcher private constructor(activity: Activity) : ViewTreeObserver.OnGlobalLayoutListener {

    companion object {
        fun with(activity: Activity): KeyboardWatcher = KeyboardWatcher(activity)
    }

    private val contentView: View = activity.findViewById(android.R.id.content)
    private var listener: SoftKeyboardStateListener? = null
    private var opened = false

    init {
        contentView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun setListener(listener: SoftKeyboardStateListener?) {
        this.listener = listener
    }

    override fun onGlobalLayout() {
        val visible = Rect()
        contentView.getWindowVisibleDisplayFrame(visible)
        val screenHeight = contentView.rootView.height
        val keyboardHeight = screenHeight - visible.bottom
        // More than a quarter of the screen hidden counts as an open keyboard.
        val isOpen = keyboardHeight > screenHeight / 4
        if (isOpen && !opened) {
            opened = true
            listener?.onSoftKeyboardOpened(keyboardHeight)
        } else if (!isOpen && opened) {
            opened = false
            listener?.onSoftKeyboardClosed()
        }
    }

    interface SoftKeyboardStateListener {

        fun onSoftKeyboardOpened(keyboardHeight: Int)

        fun onSoftKeyboardClosed()
    }
}
