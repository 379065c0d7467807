// Stand-in for the XPopup library (not served by any registry): a small popup system with only the members this app calls.
// A popup is a full-screen FrameLayout shown as the content of a transparent Dialog. It inflates
// getImplLayoutId() once (initPopupContent, then onCreate), dims the screen when hasShadowBg is
// set, closes on a tap outside its content or on Back when the options allow it.
package com.lxj.xpopup.core

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import com.lxj.xpopup.enums.PopupAnimation

open class BasePopupView(context: Context) : FrameLayout(context) {

    var popupInfo: PopupInfo = PopupInfo()

    /** The child that holds the popup's content; a direct child of this view. */
    internal var popupContentView: View? = null

    private var dialog: Dialog? = null
    private var created = false

    protected open fun getImplLayoutId(): Int = 0

    protected open fun getMaxHeight(): Int = 0

    protected open fun getPopupHeight(): Int = 0

    protected open fun initPopupContent() {}

    protected open fun onCreate() {}

    protected open fun onShow() {}

    protected open fun onDismiss() {}

    open fun show(): BasePopupView {
        if (dialog != null) return this
        (parent as? ViewGroup)?.removeView(this)
        if (!created) {
            initPopupContent()
            onCreate()
            created = true
        }
        setBackgroundColor(if (popupInfo.hasShadowBg) SHADOW_COLOR else Color.TRANSPARENT)

        val popupDialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar)
        popupDialog.setContentView(this, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        popupDialog.setCancelable(popupInfo.isDismissOnBackPressed)
        popupDialog.setCanceledOnTouchOutside(false)
        popupDialog.setOnDismissListener { onDialogDismissed() }
        popupDialog.window?.setSoftInputMode(
            (if (popupInfo.moveUpToKeyboard) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING) or
                (if (popupInfo.autoOpenSoftInput) WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                else WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        )
        dialog = popupDialog
        popupDialog.show()
        if (popupInfo.autoOpenSoftInput && popupInfo.autoFocusEditText) {
            findEditText(this)?.requestFocus()
        }
        popupContentView?.let { content ->
            prepareShowAnimation(content)
            content.animate().alpha(1f).translationY(0f).setDuration(ANIMATION_DURATION).start()
        }
        onShow()
        return this
    }

    fun dismiss() {
        // The dialog closes at once here, with no closing animation, unlike XPopup, which runs the
        // popup's exit animation before it dismisses.
        dialog?.dismiss()
    }

    /** Hands a touch on to the activity below the popup. */
    fun passTouchThrough(event: MotionEvent) {
        val activity = findActivity(context) ?: return
        val decorLocation = IntArray(2)
        activity.window.decorView.getLocationOnScreen(decorLocation)
        val copy = MotionEvent.obtain(event)
        copy.setLocation(event.rawX - decorLocation[0], event.rawY - decorLocation[1])
        activity.dispatchTouchEvent(copy)
        copy.recycle()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && popupInfo.isDismissOnTouchOutside) {
            val contentRect = Rect()
            popupContentView?.getHitRect(contentRect)
            if (!contentRect.contains(event.x.toInt(), event.y.toInt())) dismiss()
        }
        return true
    }

    internal fun inflateImplView(parent: ViewGroup): View? {
        val layoutId = getImplLayoutId()
        if (layoutId == 0) return null
        return LayoutInflater.from(context).inflate(layoutId, parent, false)
    }

    /** Adds [content] as this popup's content, placed by [gravity] and the width/offset options. */
    internal fun addPopupContent(content: View, gravity: Int) {
        val params = content.layoutParams as? LayoutParams ?: LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        params.gravity = gravity
        if (popupInfo.popupWidth > 0) params.width = popupInfo.popupWidth
        if (popupInfo.maxWidth > 0 && params.width > popupInfo.maxWidth) params.width = popupInfo.maxWidth
        params.topMargin += popupInfo.offsetY
        addView(content, params)
        popupContentView = content
    }

    internal open fun prepareShowAnimation(content: View) {
        content.alpha = 0f
        // Every popup without this option only fades in here, while XPopup gives each popup type
        // its own default animation, such as a scale from the centre for center popups.
        if (popupInfo.popupAnimation == PopupAnimation.TranslateAlphaFromTop) {
            content.translationY = -resources.displayMetrics.density * 48
        }
    }

    private fun onDialogDismissed() {
        dialog = null
        if (popupInfo.isDestroyOnDismiss) {
            removeAllViews()
            popupContentView = null
            created = false
        }
        onDismiss()
    }

    private fun findEditText(view: View): EditText? {
        if (view is EditText) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findEditText(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    private companion object {
        const val SHADOW_COLOR = 0x80000000.toInt()
        const val ANIMATION_DURATION = 250L
        const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
