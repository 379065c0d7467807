/*
 * Fills one coupon row from a GetCouponPublicApi.Bean. The left side shows an amount or a discount
 * plus a minimum-spend line, the center shows the name and expiry, and the right area holds a use
 * button only when showUseButton is true. Views are looked up by id under root, and every write
 * goes through ?., so a layout without one of these ids just skips that part. bind is the only
 * entry point, and each private helper formats or styles one part.
 */
package com.cybeto.caihonglvxing.ui.coupon

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.api.coupon.GetCouponPublicApi
import com.cybeto.caihonglvxing.util.TimeUtil

import java.util.Locale

/**
 * 单条券内容绑定；字段见 [GetCouponPublicApi.Bean]。
 */
object MyCouponRowBinder {

    fun bind(
        context: Context,
        item: GetCouponPublicApi.Bean,
        root: View,
        showUseButton: Boolean,
        onUseClick: (() -> Unit)? = null,
    ) {
        val tvLeftValue = root.findViewById<TextView>(R.id.tv_my_coupon_left_value)
        val tvLeftUnit = root.findViewById<TextView>(R.id.tv_my_coupon_left_unit)
        val tvLeftMin = root.findViewById<TextView>(R.id.tv_my_coupon_left_min)
        val tvCenterName = root.findViewById<TextView>(R.id.tv_my_coupon_center_name)
        val tvCenterExpire = root.findViewById<TextView>(R.id.tv_my_coupon_center_expire)
        val btnUse = root.findViewById<TextView>(R.id.btn_my_coupon_use)
        val flRight = root.findViewById<View>(R.id.fl_my_coupon_right)

        // A null type counts as 1, a fixed-amount coupon that uses value. Every other type shows
        // discount_rate instead.
        val coupType = item.type ?: 1
        if (coupType == 1) {
            val v = item.value
            // A null value leaves the amount blank. Otherwise the value is truncated, so 25.8
            // shows as "25".
            tvLeftValue?.text = if (v == null) "" else formatMoneyValueIntStyle(v)
            tvLeftUnit?.text = context.getString(R.string.coupon_unit_yuan)
        } else {
            val (v, u) = formatDiscountDisplay(context, item.discount_rate)
            tvLeftValue?.text = v
            tvLeftUnit?.text = u
        }

        tvLeftMin?.text = formatMinSpendLine(context, item.min_spend)
        bindCenter(context, item, tvCenterName, tvCenterExpire)
        if (showUseButton) {
            flRight?.visibility = View.VISIBLE
            bindUseButton(context, item, btnUse, onUseClick)
        } else {
            flRight?.visibility = View.GONE
        }
    }

    private fun bindCenter(
        ctx: Context,
        item: GetCouponPublicApi.Bean,
        tvCenterName: TextView?,
        tvCenterExpire: TextView?,
    ) {
        tvCenterName?.text = item.name ?: ""
        // The TimeUtil call returns the display text and an expired flag. Empty text hides the
        // expiry line altogether, and its color is then left unchanged.
        val (text, expired) = TimeUtil.formatCouponExpireDisplay(item.expire_at)
        if (text.isEmpty()) {
            tvCenterExpire?.visibility = View.GONE
            return
        }
        tvCenterExpire?.visibility = View.VISIBLE
        tvCenterExpire?.text = text
        val color =
            if (expired) {
                Color.parseColor("#F44336")
            } else {
                Color.BLACK
            }
        tvCenterExpire?.setTextColor(color)
    }

    private fun bindUseButton(
        ctx: Context,
        item: GetCouponPublicApi.Bean,
        btnUse: TextView?,
        onUseClick: (() -> Unit)?,
    ) {
        // A null status counts as 0, which means usable. Status 1 shows the used label, and any
        // other value shows the expired label, with the same disabled styling.
        val enabled = item.status ?: 0
        when (enabled) {
            0 -> {
                btnUse?.setText(R.string.coupon_action_use)
                btnUse?.isEnabled = true
                btnUse?.isClickable = true
                btnUse?.setBackgroundResource(R.drawable.bg_coupon_use_btn_primary)
                btnUse?.setTextColor(ContextCompat.getColor(ctx, R.color.white))
            }

            1 -> {
                btnUse?.setText(R.string.coupon_used)
                btnUse?.isEnabled = false
                btnUse?.isClickable = false
                btnUse?.setBackgroundResource(R.drawable.bg_coupon_use_btn_disabled)
                btnUse?.setTextColor(ContextCompat.getColor(ctx, R.color.text_color_secondary))
            }

            else -> {
                btnUse?.setText(R.string.coupon_expired)
                btnUse?.isEnabled = false
                btnUse?.isClickable = false
                btnUse?.setBackgroundResource(R.drawable.bg_coupon_use_btn_disabled)
                btnUse?.setTextColor(ContextCompat.getColor(ctx, R.color.text_color_secondary))
            }
        }
        // The click handler checks status again when clicked, so onUseClick runs only for status
        // 0, as a second guard beside isEnabled.
        btnUse?.setOnClickListener {
            if ((item.status ?: 0) == 0) {
                onUseClick?.invoke()
            }
        }
    }

    /**
     * Truncates toward zero and does not round, so 9.99 becomes "9".
     */
    private fun formatMoneyValueIntStyle(v: Double): String = v.toInt().toString()

    /** 返回 Pair(value, unitText) */
    private fun formatDiscountDisplay(ctx: Context, rate: Double?): Pair<String, String> {
        // The rate is divided by 10. A multiple of 10 (within 0.01) prints as an integer, so 80.0
        // gives "8". Any other rate prints with one decimal in the default locale, so 85.0 gives
        // "8.5". A null rate gives "0".
        val r = rate ?: 0.0
        val value =
            if (kotlin.math.abs(r % 10.0) < 0.01) {
                (r / 10.0).toInt().toString()
            } else {
                String.format(Locale.getDefault(), "%.1f", r / 10.0)
            }
        return Pair(value, ctx.getString(R.string.coupon_unit_discount))
    }

    private fun formatMinSpendLine(ctx: Context, minSpend: Double?): String {
        val m = minSpend ?: 0.0
        // A null, zero or negative minimum shows the no-threshold text. Otherwise the truncated
        // integer fills the format, so 99.5 gives 99.
        return if (m <= 0.0) {
            ctx.getString(R.string.coupon_no_threshold)
        } else {
            ctx.getString(R.string.coupon_min_spend_line, m.toInt())
        }
    }
}
