/*
 * Requests an order's logistics. The order id is set through a chained setter, then build() calls
 * generateSignature() and returns this.
 */
package com.cybeto.caihonglvxing.http.api.order

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取物流详情
 */
class GetOrderLogisticsApi : BaseSignedApi() {

    override fun getApi() = "order/logistics"

    /**
     * Held as a String, unlike the Int order id in GetOrderDetailApi.
     */
    private var order_id: String? = null

    fun setOrderId(orderId: String): GetOrderLogisticsApi {
        this.order_id = orderId
        return this
    }

    fun build(): GetOrderLogisticsApi {
        generateSignature()
        return this
    }
}
