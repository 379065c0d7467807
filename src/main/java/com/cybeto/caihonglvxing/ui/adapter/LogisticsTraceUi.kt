/*
 * Maps a LogisticsTraceDetail to the status text, text color and first-row timeline dot of a
 * logistics trace. All three functions check the sub-status before the main status and test the
 * cases in the same order, so the label, its color and the dot agree for any detail.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.api.order.LogisticsTraceDetail

/** 物流时间线：状态色块与节点圆点颜色 */
internal object LogisticsTraceUi {

    /** 无法识别时为 null */
    fun statusLabel(ctx: Context, detail: LogisticsTraceDetail): String? {
        // The sub-status wins, so "DELIVERING" gives the delivering label even when the main
        // status is "SIGN".
        val sub = detail.subLogisticsStatus
        val main = detail.logisticsStatus
        return when {
            sub == "DELIVERING" -> ctx.getString(R.string.mall_logistics_status_delivering)
            sub == "STA_INBOUND" -> ctx.getString(R.string.mall_logistics_status_pickup_wait)
            main == "SIGN" -> ctx.getString(R.string.mall_logistics_status_signed)
            main == "FAILED" -> ctx.getString(R.string.mall_logistics_status_failed)
            main == "WAIT_ACCEPT" -> ctx.getString(R.string.mall_logistics_status_wait_accept)
            main == "ACCEPT" -> ctx.getString(R.string.mall_logistics_status_accepted)
            else -> null
        }
    }

    fun statusLabelColorRes(detail: LogisticsTraceDetail): Int {
        val sub = detail.subLogisticsStatus
        val main = detail.logisticsStatus
        // Unlike statusLabel this never returns nothing: an unknown status falls back to
        // R.color.LabelColor, the same color as the waiting and accepted states.
        return when {
            sub == "DELIVERING" || sub == "STA_INBOUND" -> R.color.mall_order_status_orange
            main == "SIGN" -> R.color.common_green_color
            main == "FAILED" -> R.color.common_cancel_text_color
            main == "WAIT_ACCEPT" || main == "ACCEPT" -> R.color.LabelColor
            else -> R.color.LabelColor
        }
    }

    fun firstRowDotRes(detail: LogisticsTraceDetail): Int {
        val sub = detail.subLogisticsStatus
        val main = detail.logisticsStatus
        // Returns the orange dot unless the main status is "SIGN" (green) or "FAILED" (red) and
        // the sub-status is neither "DELIVERING" nor "STA_INBOUND".
        return when {
            sub == "DELIVERING" || sub == "STA_INBOUND" -> R.drawable.orange_dot
            main == "SIGN" -> R.drawable.green_dot
            main == "FAILED" -> R.drawable.red_dot
            main == "WAIT_ACCEPT" || main == "ACCEPT" -> R.drawable.orange_dot
            else -> R.drawable.orange_dot
        }
    }
}
