/*
 * Binds credit change records into rows that show a signed amount, the reason, and a line
 * combining the admin name with a relative time. Each bind sets all three texts and the amount
 * colour again, so a recycled row carries nothing over from its previous record.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.credit.GetCreditRecordApi
import com.cybeto.caihonglvxing.util.TimeUtil
import com.hjq.base.ktx.lazyFindViewById

/**
 * 信用记录列表适配器
 */
class CreditRecordAdapter(context: Context) : AppAdapter<GetCreditRecordApi.Bean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_credit_record) {
        private val tvNumber: TextView? by lazyFindViewById(R.id.tv_number)
        private val tvReason: TextView? by lazyFindViewById(R.id.tv_reason)
        private val tvAdminTime: TextView? by lazyFindViewById(R.id.tv_admin_time)

        override fun onBindView(position: Int) {
            val item = getItem(position)
            if (item == null) return
            
            // 设置积分数值（加分显示强调色"+"，扣分显示红色"-"）
            tvNumber?.let {
                // Only type 1 counts as an addition, and any other type shows "-" in red. For
                // example, type 1 with number 5 gives "+5", and type 2 with number 5 gives "-5".
                val sign = if (item.type == 1) "+" else "-"
                it.text = "$sign${item.number}"
                it.setTextColor(
                    if (item.type == 1) 
                        context.resources.getColor(R.color.common_accent_color, null)
                    else 
                        context.resources.getColor(android.R.color.holo_red_dark, null)
                )
            }
            
            // 设置变动原因
            tvReason?.text = item.reason ?: ""
            // 设置管理员信息和时间（优先显示管理员名字）
            val adminAndTime = buildString {
                // 优先显示管理员名字，没有名字就不显示
                val adminUsername = item.admin_username
                if (!adminUsername.isNullOrEmpty()) {
                    append("管理员：${item.admin_username}")
                }
                // 拼接时间
                val createdAt = item.created_at
                if (!createdAt.isNullOrEmpty()) {
                    // The space is added only when the admin name was written first, so a time on
                    // its own has no leading space.
                    if (isNotEmpty()) {
                        append(" ")
                    }
                    append(TimeUtil.getRelativeTime(item.created_at))
                }
            }
            // With neither an admin name nor a creation time, the line reads 系统记录 instead of
            // staying blank.
            tvAdminTime?.text = adminAndTime.ifEmpty { "系统记录" }
        }
    }
}
