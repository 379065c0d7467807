/*
 * Shows logistics trace entries as a vertical timeline in a RecyclerView. submitList replaces the
 * whole list and refreshes every row. onBindViewHolder tells each holder whether its row is first
 * or last, so the holder can trim the connecting line and choose the dot. Status text, its color
 * and the first row's dot all come from LogisticsTraceUi.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.api.order.LogisticsTraceDetail
import com.cybeto.caihonglvxing.widget.LinkableTextView

class OrderLogisticsTraceAdapter : RecyclerView.Adapter<OrderLogisticsTraceAdapter.VH>() {

    private var items: List<LogisticsTraceDetail> = emptyList()

    fun submitList(list: List<LogisticsTraceDetail>) {
        items = list.filterNotNull()
        // notifyDataSetChanged rebinds every row, since no per-item difference is computed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_order_logistics_trace, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], position == 0, position == items.lastIndex)
    }

    override fun getItemCount(): Int = items.size

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val vLineTop: View = itemView.findViewById(R.id.v_trace_line_top)
        private val ivDot: ImageView = itemView.findViewById(R.id.iv_trace_dot)
        private val vLineBottom: View = itemView.findViewById(R.id.v_trace_line_bottom)
        private val tvStatus: TextView = itemView.findViewById(R.id.tv_trace_status)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_trace_time)
        private val tvDesc: LinkableTextView = itemView.findViewById(R.id.tv_trace_desc)

        fun bind(detail: LogisticsTraceDetail, isFirst: Boolean, isLast: Boolean) {
            // The first row hides the line above its dot and the last row hides the line below, so
            // the line runs only between entries; a single-entry list shows neither.
            vLineTop.visibility = if (isFirst) View.GONE else View.VISIBLE
            vLineBottom.visibility = if (isLast) View.GONE else View.VISIBLE

            val ctx = itemView.context
            val label = LogisticsTraceUi.statusLabel(ctx, detail)
            // A null or blank label hides the status view, so no empty gap is left.
            if (label.isNullOrBlank()) {
                tvStatus.visibility = View.GONE
            } else {
                tvStatus.visibility = View.VISIBLE
                tvStatus.text = label
                tvStatus.setTextColor(ContextCompat.getColor(ctx, LogisticsTraceUi.statusLabelColorRes(detail)))
            }

            // A null time or description becomes an empty string, so a reused row is cleared.
            tvTime.text = detail.timeDesc ?: ""
            tvDesc.setTextWithPhoneLinks(detail.desc ?: "")

            // Only the first row gets a dot that depends on the detail; every other row uses the
            // gray empty dot.
            val dotRes = if (isFirst) LogisticsTraceUi.firstRowDotRes(detail) else R.drawable.gray_empty_dot
            ivDot.setImageResource(dotRes)
        }
    }
}
