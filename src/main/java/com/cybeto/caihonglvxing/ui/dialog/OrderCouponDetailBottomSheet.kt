/*
 * Bottom sheet that shows a single coupon by inflating the shared coupon row layout into its
 * content container.
 */
package com.cybeto.caihonglvxing.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.api.coupon.GetCouponPublicApi
import com.cybeto.caihonglvxing.ui.coupon.MyCouponRowBinder
import com.hjq.base.BottomSheetDialog

/**
 * 自下而上展开的优惠券详情弹层。
 */
class OrderCouponDetailBottomSheet(context: Context) : BottomSheetDialog(context) {

  init {
    setContentView(R.layout.dialog_order_coupon_detail)
    setCancelable(true)
    setCanceledOnTouchOutside(true)
  }

  /**
   * Returns quietly if the container is missing. Otherwise it clears any old rows first, so
   * repeated calls show only the latest coupon.
   */
  fun setCoupon(item: GetCouponPublicApi.Bean) {
    val holder = findViewById<FrameLayout>(R.id.fl_order_coupon_detail_content) ?: return
    holder.removeAllViews()
    val row = LayoutInflater.from(context).inflate(R.layout.item_my_coupon, holder, false)
    MyCouponRowBinder.bind(context, item, row, false)
    holder.addView(row)
  }
}
