/*
 * A bottom-anchored payment-channel picker that wraps a plain Dialog. It reports exactly one
 * result through onFinish: WECHAT, ALIPAY, or null for close or cancel. Every path goes through
 * finish, and its finished flag lets only the first result through. Construct it and then call
 * show. The flag is never reset, so an instance delivers no further results after its first.
 */
package com.cybeto.caihonglvxing.ui.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.payment.MallPayChannel

/**
 * 自定义“选择支付方式”弹窗（底部弹出）。
 * 选择后回调对应支付方式，取消或关闭时回调 null，且只回调一次。
 */
class ChoosePayMethodDialog(
    activity: AppActivity,
    private val onFinish: (MallPayChannel?) -> Unit,
) {
    private val dialog: Dialog
    private var finished = false

    init {
        dialog = Dialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_choose_pay_method, null)
        dialog.setContentView(view)

        // The window is full width, wraps the content height and sits at the bottom. The
        // transparent background means only the layout's own background is visible.
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // Back-press and outside-touch cancelling both end here with a null result.
        dialog.setOnCancelListener {
            finish(null)
        }

        view.findViewById<ImageView>(R.id.iv_choose_pay_close).setOnClickListener {
            finish(null)
        }

        view.findViewById<View>(R.id.ll_choose_pay_wechat).setOnClickListener {
            finish(MallPayChannel.WECHAT)
        }
        view.findViewById<View>(R.id.ll_choose_pay_alipay).setOnClickListener {
            finish(MallPayChannel.ALIPAY)
        }
    }

    private fun finish(channel: MallPayChannel?) {
        // Guards against a second delivery, for example a quick tap on Alipay right after WeChat,
        // or a cancel arriving after a choice.
        if (finished) return
        finished = true
        dialog.dismiss()
        onFinish(channel)
    }

    fun show() {
        dialog.show()
    }
}
