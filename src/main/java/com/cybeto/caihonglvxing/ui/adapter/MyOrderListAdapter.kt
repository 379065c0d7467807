/*
 * Shows the user's order list. Each row gets a colored status label, one inflated goods line per
 * order item separated by thin dividers, and a footer with the amount to pay and a pay button.
 * onBindView runs the three steps in order, and each step rebuilds or overwrites everything it
 * touches because holders are recycled. Money is shown as the price-symbol string followed by a
 * two-decimal number that is never negative.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.order.GetOrderListApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.hjq.base.ktx.lazyFindViewById
import java.util.Locale

class MyOrderListAdapter(context: Context) : AppAdapter<GetOrderListApi.Bean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_my_order) {

        private val tvStatus: TextView? by lazyFindViewById(R.id.tv_my_order_status)
        private val llItems: LinearLayout? by lazyFindViewById(R.id.ll_my_order_items)
        private val tvFinalPrice: TextView? by lazyFindViewById(R.id.tv_my_order_final_price)
        private val btnPay: TextView? by lazyFindViewById(R.id.btn_my_order_pay)
        /**
         * Created once per holder and reused for every goods row it inflates across binds.
         */
        private val inflater = LayoutInflater.from(context)

        override fun onBindView(position: Int) {
            val item = getItem(position) ?: return
            val ctx = context
            bindStatus(ctx, item.status)
            bindGoodsRows(item)
            bindFooter(ctx, item)
        }

        private fun bindStatus(ctx: Context, status: Int?) {
            // A null status maps to -1, which falls into the else branch and shows the format
            // string with "-1". Any other unknown code, such as 7, is shown raw in the secondary
            // text color.
            val s = status ?: -1
            val (text, colorRes) = when (s) {
                0 -> ctx.getString(R.string.mall_order_status_unpaid) to R.color.common_cancel_text_color
                1 -> ctx.getString(R.string.mall_order_status_pending_ship) to R.color.common_accent_color
                2 -> ctx.getString(R.string.mall_order_status_shipped) to R.color.common_accent_color
                3 -> ctx.getString(R.string.mall_order_status_received) to R.color.common_accent_color
                4 -> ctx.getString(R.string.mall_order_status_finished) to R.color.common_accent_color
                5 -> ctx.getString(R.string.mall_order_status_closed) to R.color.mall_order_status_orange
                else -> ctx.getString(R.string.mall_order_item_status_fmt, (status ?: -1).toString()) to R.color.text_color_secondary
            }
            tvStatus?.text = text
            tvStatus?.setTextColor(ContextCompat.getColor(ctx, colorRes))
        }

        private fun bindGoodsRows(order: GetOrderListApi.Bean) {
            val layout = llItems ?: return
            // Clearing first is required, because a recycled holder still contains the previous
            // order's rows, which would otherwise pile up.
            layout.removeAllViews()
            // Null entries are dropped, so the indices and dividers count only real items.
            val list = order.items?.filterNotNull().orEmpty()
            if (list.isEmpty()) return
            for (i in list.indices) {
                val gi = list[i]
                // Dividers go between rows only, so three items give two dividers and five
                // children in total.
                if (i > 0) {
                    val divider = View(layout.context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            layout.context.resources.getDimensionPixelSize(R.dimen.dp_1)
                        )
                        setBackgroundColor(ContextCompat.getColor(layout.context, R.color.line_color))
                    }
                    layout.addView(divider)
                }
                // Inflated with attachToRoot set to false so the row gets layout params from the
                // LinearLayout, then added explicitly below.
                val row = inflater.inflate(R.layout.item_my_order_goods_row, layout, false)
                val iv = row.findViewById<ImageView>(R.id.iv_my_order_sku)
                GlideApp.with(context).load(gi.sku_image).placeholder(R.drawable.placeholder).centerCrop().into(iv)
                row.findViewById<TextView>(R.id.tv_my_order_product_name).text = gi.product_name.orEmpty()
                row.findViewById<TextView>(R.id.tv_my_order_sku_name).text = gi.sku_name.orEmpty()
                val yuan = context.getString(R.string.mall_product_price_yen)
                row.findViewById<TextView>(R.id.tv_my_order_item_price).text =
                    yuan + formatMoney(gi.price ?: 0.0)
                row.findViewById<TextView>(R.id.tv_my_order_item_qty).text =
                    context.getString(R.string.mall_order_line_qty_fmt, gi.number ?: 0)
                layout.addView(row)
            }
        }

        private fun bindFooter(ctx: Context, order: GetOrderListApi.Bean) {
            val yuan = ctx.getString(R.string.mall_product_price_yen)
            // Prefers final_price, falls back to total_price, then to 0.0, so an order with
            // neither shows a zero amount.
            val payAmount = order.final_price ?: order.total_price ?: 0.0
            tvFinalPrice?.text = yuan + formatMoney(payAmount)
            val s = order.status
            // Only status 0, the unpaid state in bindStatus, shows the pay button. A null status
            // hides it.
            btnPay?.visibility = if (s == 0) View.VISIBLE else View.GONE
        }

        /**
         * Negative amounts are clamped to 0.0, so -3.5 prints as zero with two decimals and 12.5
         * prints as 12.50. The default locale sets the decimal separator, which is a comma in some
         * locales.
         */
        private fun formatMoney(v: Double): String =
            String.format(Locale.getDefault(), "%.2f", maxOf(0.0, v))
    }
}
