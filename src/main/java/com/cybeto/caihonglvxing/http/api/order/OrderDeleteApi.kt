/*
 * Prepares a signed order/delete request: setOrderId stores the ID, then build runs the inherited
 * generateSignature; each returns this instance for chaining.
 */
package com.cybeto.caihonglvxing.http.api.order

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/** order/delete — 删除订单 */
class OrderDeleteApi : BaseSignedApi() {

    private var order_id: String? = null

    override fun getApi(): String? {
        return "order/delete"
    }

    fun setOrderId(orderId: String): OrderDeleteApi {
        this.order_id = orderId
        return this
    }

    fun build(): OrderDeleteApi {
        generateSignature()
        return this
    }
}
