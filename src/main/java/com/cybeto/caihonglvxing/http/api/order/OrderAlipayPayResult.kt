package com.cybeto.caihonglvxing.http.api.order

/** order/alipay/app_pay 的 data 字段 */
data class OrderAlipayPayResult(
    /** 支付宝支付所需的订单串 */
    val pay_order_string: String? = null,
)
