/*
 * Shows a bottom sheet reminding the user to complete their profile, with cancel and go-fill
 * buttons that close the sheet and then notify an optional listener.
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
 * 资料补全提醒（底部上滑）
 */
class CompleteInfoReminderDialog(context: Context) : BottomSheetDialog(context) {

    /**
     * Both callbacks have empty defaults, so a listener overrides only the ones it needs.
     */
    interface OnListener {
        fun onCancel(dialog: CompleteInfoReminderDialog) {}

        fun onGoFill(dialog: CompleteInfoReminderDialog) {}
    }

    private val cancelBtn: AppCompatButton by lazyFindViewById(R.id.btn_cancel)
    private val goFillBtn: AppCompatButton by lazyFindViewById(R.id.btn_go_fill)
    private var listener: OnListener? = null

    init {
        setContentView(R.layout.complete_info_reminder_dialog)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setOnClickListener(cancelBtn, goFillBtn)
    }

    fun setListener(listener: OnListener?): CompleteInfoReminderDialog {
        this.listener = listener
        return this
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            // Each branch dismisses first and then calls the listener, so the callback runs after
            // the sheet has been told to close.
            R.id.btn_cancel -> {
                dismiss()
                listener?.onCancel(this)
            }
            R.id.btn_go_fill -> {
                dismiss()
                listener?.onGoFill(this)
            }
            else -> Unit
        }
    }
}
