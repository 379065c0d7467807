/*
 * A small icon-and-message dialog that cannot be cancelled and dismisses itself after a delay. The
 * delay defaults to two seconds and is scheduled when the dialog is created.
 */
package com.cybeto.caihonglvxing.ui.dialog.common

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.cybeto.caihonglvxing.R
import com.hjq.base.BaseDialog

/**
 * 提示对话框：图标加一行文字，显示一段时间后自行关闭
 */
class TipsDialog {

    companion object {
        /** 完成（对勾）图标 */
        val ICON_FINISH: Int = R.drawable.tips_finish_ic
    }

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private val iconView: ImageView? by lazy { findViewById<ImageView>(R.id.iv_tips_icon) }
        private val messageView: TextView? by lazy { findViewById<TextView>(R.id.tv_tips_message) }

        /** Time in milliseconds from showing to closing by itself. */
        private var duration = 2000

        init {
            setContentView(R.layout.tips_dialog)
            // Back and outside taps cannot close it, so the timer is the only way it closes.
            setCancelable(false)
            // Read at show time, so setDuration may come after this.
            setOnCreateListener {
                // The dismissal is posted once per creation, after duration milliseconds.
                postDelayed({ dismiss() }, duration.toLong())
            }
        }

        fun setIcon(@DrawableRes id: Int): Builder = apply {
            iconView?.setImageResource(id)
        }

        fun setMessage(@StringRes id: Int): Builder = apply {
            messageView?.setText(id)
        }

        /**
         * A setting of 3000 keeps the dialog for three seconds.
         */
        fun setDuration(duration: Int): Builder = apply {
            this.duration = duration
        }
    }
}
