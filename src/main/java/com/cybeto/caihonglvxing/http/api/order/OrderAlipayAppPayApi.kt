/*
 * Prepares a signed request for order/alipay/app_pay; setOrderId and build both return this same
 * instance, so setOrderId is chained before build signs.
 */
package com.cybeto.caihonglvxing.http.api.order

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/** Alipay order/alipay/app_pay */
class OrderAlipayAppPayApi : BaseSignedApi() {
    private var order_id: String? = null

    override fun getApi(): String = "order/alipay/app_pay"

    fun setOrderId(orderId: String): OrderAlipayAppPayApi {
        this.order_id = orderId
        return this
    }

    fun build(): OrderAlipayAppPayApi {
        generateSignature()
        return this
    }
}
