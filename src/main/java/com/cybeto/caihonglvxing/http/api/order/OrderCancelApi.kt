/*
 * Prepares a signed order/cancel request: chain setOrderId, then build, which runs the inherited
 * generateSignature and returns the same instance.
 */
package com.cybeto.caihonglvxing.http.api.order

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/** order/cancel — 取消订单 */
class OrderCancelApi : BaseSignedApi() {

    private var order_id: String? = null

    override fun getApi(): String? {
        return "order/cancel"
    }

    fun setOrderId(orderId: String): OrderCancelApi {
        this.order_id = orderId
        return this
    }

    fun build(): OrderCancelApi {
        generateSignature()
        return this
    }
}
