/*
 * A bottom sheet reminding the user that no phone number is bound, with a cancel button and a
 * go-fill button. Each button dismisses the sheet before it calls the optional listener. The
 * interface methods have empty defaults, so a listener overrides only what it needs. onCancel is
 * tied to the cancel button, not to back-press or outside-touch cancelling.
 */
package com.cybeto.caihonglvxing.ui.dialog

import android.content.Context
import android.view.View

import androidx.appcompat.widget.AppCompatButton

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.hjq.base.BottomSheetDialog
import com.hjq.base.ktx.lazyFindViewById

/**
 * 未绑定手机号的提醒弹窗（自定义布局）。
 */
class BindPhoneReminderDialog(context: Context) : BottomSheetDialog(context) {

    interface OnListener {
        fun onGoFill(dialog: BindPhoneReminderDialog) {}
        fun onCancel(dialog: BindPhoneReminderDialog) {}
    }

    private val cancelBtn: AppCompatButton by lazyFindViewById(R.id.btn_cancel)
    private val goFillBtn: AppCompatButton by lazyFindViewById(R.id.btn_go_fill)
    private var listener: OnListener? = null

    init {
        // The layout must be set before the setOnClickListener line below, because that line first
        // touches the lazily found buttons.
        setContentView(R.layout.bind_phone_reminder_dialog)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setOnClickListener(cancelBtn, goFillBtn)
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    fun setListener(listener: OnListener?): BindPhoneReminderDialog {
        this.listener = listener
        return this
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_cancel -> {
                dismiss()
                listener?.onCancel(this)
            }
            R.id.btn_go_fill -> {
                dismiss()
                listener?.onGoFill(this)
            }
        }
    }
}
