/*
 * Requests one order's detail. The order id is set through a chained setter, then build() calls
 * generateSignature() and returns this.
 */
package com.cybeto.caihonglvxing.http.api.order

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取订单详情
 */
class GetOrderDetailApi : BaseSignedApi() {

    /**
     * Held as an Int here, while GetOrderLogisticsApi keeps its order id as a String.
     */
    private var order_id: Int? = null
    override fun getApi() = "order/detail"

    fun setOrderId(orderId: Int): GetOrderDetailApi {
        this.order_id = orderId
        return this
    }

    fun build(): GetOrderDetailApi {
        generateSignature()
        return this
    }
}
