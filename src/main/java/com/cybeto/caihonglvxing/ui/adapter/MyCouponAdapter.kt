/*
 * Lists the user's coupons, handing all row layout to MyCouponRowBinder and only supplying the
 * action for a use click.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.coupon.GetCouponPublicApi
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.coupon.MyCouponRowBinder

class MyCouponAdapter(context: Context) : AppAdapter<GetCouponPublicApi.Bean>(context) {

    /** 点击使用优惠券时回调；为 null 时弹出提示 */
    var onUseCouponClick: ((GetCouponPublicApi.Bean) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_my_coupon) {

        override fun onBindView(position: Int) {
            val item = getItem(position) ?: return
            MyCouponRowBinder.bind(context, item, itemView, true) {
                // invoke returns Unit when the callback is set, so the toast fires only when
                // onUseCouponClick is null. The property is read each time the lambda runs, not
                // when the row is bound.
                onUseCouponClick?.invoke(item) ?: toast(R.string.coupon_use_hint)
            }
        }
    }
}
