// Stand-in for the com.hjq.base library (not served by any registry): only the members this app calls.
package com.hjq.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatDialog
import com.hjq.core.action.ClickAction
import com.hjq.core.action.HandlerAction
import com.hjq.core.action.ResourcesAction

/** Dialog without title whose window shows only its content view (transparent window background). */
open class BaseDialog @JvmOverloads constructor(context: Context, @StyleRes themeResId: Int = 0) :
    AppCompatDialog(context, themeResId), ClickAction {

    init {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun interface OnCreateListener {
        fun onCreate(dialog: BaseDialog)
    }

    fun interface OnDismissListener {
        fun onDismiss(dialog: BaseDialog)
    }

    /** Collects the content view and window settings, then builds and shows a [BaseDialog]. */
    @Suppress("UNCHECKED_CAST")
    open class Builder<B : Builder<B>>(context: Context) : ResourcesAction, ClickAction, HandlerAction {

        private val builderContext: Context = context
        private var contentView: View? = null
        private var dialog: BaseDialog? = null
        private var width = ViewGroup.LayoutParams.WRAP_CONTENT
        private var height = ViewGroup.LayoutParams.WRAP_CONTENT
        private var gravity = Gravity.CENTER
        private var animStyle = 0
        private var cancelable = true
        private var canceledOnTouchOutside = true
        private var createListener: OnCreateListener? = null
        private val dismissListeners = ArrayList<OnDismissListener>()

        override fun getContext(): Context = builderContext

        fun setContentView(@LayoutRes id: Int): B {
            contentView = LayoutInflater.from(builderContext).inflate(id, FrameLayout(builderContext), false)
            return this as B
        }

        fun setWidth(width: Int): B {
            this.width = width
            return this as B
        }

        fun setHeight(height: Int): B {
            this.height = height
            return this as B
        }

        fun setGravity(gravity: Int): B {
            this.gravity = gravity
            return this as B
        }

        fun setAnimStyle(@StyleRes id: Int): B {
            animStyle = id
            return this as B
        }

        fun setCancelable(cancelable: Boolean): B {
            this.cancelable = cancelable
            dialog?.setCancelable(cancelable)
            return this as B
        }

        fun setCanceledOnTouchOutside(cancel: Boolean): B {
            canceledOnTouchOutside = cancel
            dialog?.setCanceledOnTouchOutside(cancel)
            return this as B
        }

        fun setOnCreateListener(listener: OnCreateListener?): B {
            createListener = listener
            return this as B
        }

        fun addOnDismissListener(listener: OnDismissListener): B {
            dismissListeners.add(listener)
            return this as B
        }

        override fun <V : View> findViewById(@IdRes id: Int): V? = contentView?.findViewById(id)

        fun getDialog(): BaseDialog? = dialog

        open fun create(): BaseDialog {
            val dialog = BaseDialog(builderContext)
            // A builder with no content view fails here with a NullPointerException, whereas the
            // library throws an IllegalArgumentException.
            dialog.setContentView(contentView!!)
            dialog.setCancelable(cancelable)
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
            dialog.window?.let { window ->
                window.setLayout(width, height)
                window.setGravity(gravity)
                if (animStyle != 0) {
                    window.setWindowAnimations(animStyle)
                }
            }
            dialog.setOnDismissListener {
                removeCallbacks()
                for (listener in ArrayList(dismissListeners)) {
                    listener.onDismiss(dialog)
                }
            }
            this.dialog = dialog
            createListener?.onCreate(dialog)
            return dialog
        }

        fun show(): BaseDialog {
            val dialog = this.dialog ?: create()
            dialog.show()
            return dialog
        }

        fun dismiss() {
            dialog?.dismiss()
        }
    }
}
