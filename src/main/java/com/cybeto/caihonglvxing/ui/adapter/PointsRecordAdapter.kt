/*
 * Turns points-record entries into list rows showing the awarded value with a plus sign in the
 * accent color, a label picked from the record's numeric type, and a relative timestamp. The
 * adapter only creates holders. Each holder looks up its three text views lazily and fills them in
 * when a position is bound.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.points.GetPointsRecordsApi
import com.cybeto.caihonglvxing.util.TimeUtil
import com.hjq.base.ktx.lazyFindViewById

class PointsRecordAdapter(context: Context) : AppAdapter<GetPointsRecordsApi.Bean>(context) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_points_record) {

        private val tvPointsValue: TextView? by lazyFindViewById(R.id.tv_points_value)
        private val tvType: TextView? by lazyFindViewById(R.id.tv_type)
        private val tvTime: TextView? by lazyFindViewById(R.id.tv_time)

        override fun onBindView(position: Int) {
            // If no item is found for the position, the row is not touched, so a recycled view may
            // keep text from an earlier record.
            val item = getItem(position) ?: return
            // A null value shows as "+0"; a value of 12 shows as "+12".
            tvPointsValue?.text = "+${item.value ?: 0}"
            tvPointsValue?.setTextColor(
                context.resources.getColor(R.color.common_accent_color, null)
            )

            // Type codes 1 to 6 each map to a fixed label, and null or any other code gets the
            // generic fallback label.
            val typeText = when (item.type) {
                1 -> "优质动态奖励"
                2 -> "优质评论奖励"
                3 -> "APP好评奖励积分"
                4 -> "bug反馈/意见反馈奖励积分"
                5 -> "注册赠送积分"
                6 -> "实名认证成功积分"
                else -> "其他"
            }
            tvType?.text = typeText
            // A null or empty creation time shows as blank and is never passed to the
            // relative-time formatter.
            tvTime?.text = if (item.created_at.isNullOrEmpty()) {
                ""
            } else {
                TimeUtil.getRelativeTime(item.created_at)
            }
        }
    }
}
