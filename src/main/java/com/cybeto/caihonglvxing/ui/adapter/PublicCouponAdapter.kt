/*
 * Binds each platform coupon into a row. The left side shows a face amount or a discount figure
 * with its unit and a minimum-spend line. The centre shows the coupon name and expiry, and a
 * receive button sits beside them. For each row, `ViewHolder.onBindView` fetches the item and
 * formats it with the adapter's two private helpers and `TimeUtil`. It then calls `bindGetButton`,
 * which sets the button state. A tap on a receivable coupon passes its id to `onReceiveCoupon`,
 * which the host assigns.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.coupon.GetCouponPlatformListApi
import com.cybeto.caihonglvxing.util.TimeUtil
import com.hjq.base.ktx.lazyFindViewById
import java.util.Locale
import kotlin.math.abs

/**
 * 平台公共优惠券适配器：左侧面额，中间名称与有效期，领取按钮。
 */
class PublicCouponAdapter(context: Context) :
    AppAdapter<GetCouponPlatformListApi.Bean>(context) {

    /**
     * Gets the item's id, which may be null, when the button is tapped on a coupon whose
     * `canReceive` is true; while unset, taps do nothing.
     */
    var onReceiveCoupon: ((Int?) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder()

    /**
     * Divides the rate by ten, giving a whole number when the rate is within 0.01 of a multiple of
     * ten. For example, 80.0 gives "8" and 85.0 gives "8.5" in default-locale format. A null rate
     * counts as 0.
     */
    private fun formatDiscountDisplay(ctx: Context, rate: Double?): Pair<String, String> {
        val r = rate ?: 0.0
        val num = if (abs(r % 10.0) < 0.01) {
            (r / 10.0).toInt().toString()
        } else {
            String.format(Locale.getDefault(), "%.1f", r / 10.0)
        }
        return Pair(num, ctx.getString(R.string.coupon_unit_discount))
    }

    /**
     * A null or non-positive amount gives the no-threshold text; otherwise the amount is truncated
     * into the format string, so 99.9 shows as 99.
     */
    private fun formatMinSpendLine(ctx: Context, minSpend: Double?): String {
        val m = minSpend ?: 0.0
        return if (m <= 0.0) {
            ctx.getString(R.string.coupon_no_threshold)
        } else {
            ctx.getString(R.string.coupon_min_spend_line, m.toInt())
        }
    }

    inner class ViewHolder :
        AppAdapter<GetCouponPlatformListApi.Bean>.AppViewHolder(R.layout.item_public_coupon) {

        private val tvLeftValue: TextView? by lazyFindViewById(R.id.tv_public_coupon_left_value)
        private val tvLeftUnit: TextView? by lazyFindViewById(R.id.tv_public_coupon_left_unit)
        private val tvLeftMin: TextView? by lazyFindViewById(R.id.tv_public_coupon_left_min)
        private val tvCenterName: TextView? by lazyFindViewById(R.id.tv_public_coupon_center_name)
        private val tvCenterExpire: TextView? by lazyFindViewById(R.id.tv_public_coupon_center_expire)
        private val btnGet: TextView? by lazyFindViewById(R.id.btn_public_coupon_get)

        override fun onBindView(position: Int) {
            // With no item, the row's views are left as the recycled holder last had them.
            val item = getItem(position) ?: return
            val ctx = context

            // A missing type counts as 1, a fixed amount; every other type value goes to discount
            // formatting. The amount is truncated (9.9 shows "9"), and a null value shows empty
            // text.
            when (item.type ?: 1) {
                1 -> {
                    val v = item.value
                    tvLeftValue?.text = if (v == null) "" else v.toInt().toString()
                    tvLeftUnit?.text = ctx.getString(R.string.coupon_unit_yuan)
                }
                else -> {
                    val (number, unit) = formatDiscountDisplay(ctx, item.discount_rate)
                    tvLeftValue?.text = number
                    tvLeftUnit?.text = unit
                }
            }

            tvLeftMin?.text = formatMinSpendLine(ctx, item.min_spend)
            tvCenterName?.text = item.name ?: ""

            // An empty line hides the expiry view. Visibility is set in both branches because a
            // reused holder may have been hidden for an earlier item.
            val (line, isExpired) = TimeUtil.formatCouponExpireDisplay(item.expire_time)
            if (line.isEmpty()) {
                tvCenterExpire?.visibility = View.GONE
            } else {
                tvCenterExpire?.visibility = View.VISIBLE
                tvCenterExpire?.text = line
                tvCenterExpire?.setTextColor(
                    if (isExpired) Color.parseColor("#F44336") else Color.BLACK
                )
            }

            bindGetButton(ctx, item)
        }

        /**
         * Every button property is set in both branches so a reused holder never keeps the
         * previous coupon's state. The listener is replaced on each bind and reads this item's
         * `canReceive` at tap time.
         */
        private fun bindGetButton(ctx: Context, item: GetCouponPlatformListApi.Bean) {
            if (item.canReceive == true) {
                btnGet?.setText(R.string.coupon_action_receive)
                btnGet?.isEnabled = true
                btnGet?.isClickable = true
                btnGet?.setBackgroundResource(R.drawable.bg_coupon_use_btn_primary)
                btnGet?.setTextColor(ContextCompat.getColor(ctx, R.color.white))
            } else {
                btnGet?.setText(R.string.coupon_received)
                btnGet?.isEnabled = false
                btnGet?.isClickable = false
                btnGet?.setBackgroundResource(R.drawable.bg_coupon_use_btn_disabled)
                btnGet?.setTextColor(ContextCompat.getColor(ctx, R.color.text_color_secondary))
            }
            btnGet?.setOnClickListener {
                if (item.canReceive == true) {
                    onReceiveCoupon?.invoke(item.id)
                }
            }
        }
    }
}
