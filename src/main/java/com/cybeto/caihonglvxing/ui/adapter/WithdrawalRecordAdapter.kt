/*
 * Fills one withdrawal-record row per GetWithdrawalRecordsApi.Bean into the item_withdrawal_record
 * layout. onBindView formats the amount, maps the status code to both a label and a text color,
 * shows the deducted points and the time, and shows the reason view only for a failed withdrawal
 * that has a reason.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.points.GetWithdrawalRecordsApi
import com.cybeto.caihonglvxing.util.TimeUtil
import com.hjq.base.ktx.lazyFindViewById

/**
 * 提现记录适配器
 */
class WithdrawalRecordAdapter(context: Context) :
    AppAdapter<GetWithdrawalRecordsApi.Bean>(context) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<GetWithdrawalRecordsApi.Bean>.AppViewHolder(R.layout.item_withdrawal_record) {
        private val tvMoney: TextView? by lazyFindViewById(R.id.tv_money)
        private val tvStatus: TextView? by lazyFindViewById(R.id.tv_status)
        private val tvPoints: TextView? by lazyFindViewById(R.id.tv_points)
        private val tvTime: TextView? by lazyFindViewById(R.id.tv_time)
        private val tvReason: TextView? by lazyFindViewById(R.id.tv_reason)

        override fun onBindView(position: Int) {
            val item = getItem(position) ?: return

            // 金额
            val money = item.money?.toDouble() ?: 0.0
            // A null amount becomes 0.0, and the value is rounded to two decimals: 12.5 shows as
            // "12.50元" and null as "0.00元".
            tvMoney?.text = "${"%.2f".format(money)}元"

            // 状态
            val status = item.status
            // Codes 0, 1 and 2 have labels; any other code, including null, shows "未知".
            val statusText = when (status) {
                0 -> "提现中"
                1 -> "提现成功"
                2 -> "提现失败"
                else -> "未知"
            }
            tvStatus?.text = statusText

            // 状态颜色
            val statusColor = when (status) {
                // Unknown codes share the hint color used for code 0, so only success and failure
                // stand out.
                0 -> context.resources.getColor(R.color.common_text_hint_color, null)  // 提现中：提示文字色
                1 -> context.resources.getColor(R.color.common_accent_color, null)  // 提现成功：主色调
                2 -> context.resources.getColor(android.R.color.holo_red_dark, null)  // 提现失败：红色
                else -> context.resources.getColor(R.color.common_text_hint_color, null)
            }
            tvStatus?.setTextColor(statusColor)

            // 积分
            val points = item.value ?: 0
            // A null point value shows as 0. The time below is blank when created_at is null or
            // empty, and relative otherwise.
            tvPoints?.text = "扣除积分：$points"

            // 时间
            tvTime?.text = if (item.created_at.isNullOrEmpty()) "" else TimeUtil.getRelativeTime(item.created_at)

            // 失败原因（仅状态为2=提现失败时显示）
            if (item.status == 2 && !item.reason.isNullOrEmpty()) {
                // The reason view is shown only for status 2 with a non-empty reason.
                tvReason?.visibility = android.view.View.VISIBLE
                tvReason?.text = "失败原因：${item.reason}"
            } else {
                // Hiding the view in every other case stops a recycled row from keeping an earlier
                // row's failure reason.
                tvReason?.visibility = android.view.View.GONE
            }
        }
    }
}
