/*
 * Prepares a signed order/confirm_receive request; setOrderId stores the ID and returns this, then
 * build runs generateSignature and returns this.
 */
package com.cybeto.caihonglvxing.http.api.order

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/** order/confirm_receive — 确认收货 */
class OrderConfirmReceiveApi : BaseSignedApi() {

    private var order_id: String? = null

    override fun getApi(): String? {
        return "order/confirm_receive"
    }

    fun setOrderId(orderId: String): OrderConfirmReceiveApi {
        this.order_id = orderId
        return this
    }

    /**
     * Call last in the chain, once the order ID has been set.
     */
    fun build(): OrderConfirmReceiveApi {
        generateSignature()
        return this
    }
}
