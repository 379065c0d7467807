/*
 * Requests the order count summary. build() signs the request, and Bean holds the three per-status
 * counts.
 */
package com.cybeto.caihonglvxing.http.api.order

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 订单计数汇总接口
 */
class GetOrderCountSummaryApi : BaseSignedApi() {

    override fun getApi() = "order/count_summary"

    fun build(): GetOrderCountSummaryApi {
        generateSignature()
        return this
    }

    /**
     * 订单计数汇总响应数据结构
     */
    data class Bean(
        val unpaid : Int? = null,
        val pending_shipment : Int? = null,
        val pending_receive : Int? = null,
    )
}
