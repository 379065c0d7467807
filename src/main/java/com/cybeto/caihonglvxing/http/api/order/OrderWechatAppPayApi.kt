/*
 * Builds a signed app payment request for one order: setOrderId() stores the id and chains, then
 * build() calls generateSignature() and returns this same instance.
 */
package com.cybeto.caihonglvxing.http.api.order

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 微信 App 支付
 */
class OrderWechatAppPayApi : BaseSignedApi() {

    private var order_id: String? = null

    fun setOrderId(orderId: String): OrderWechatAppPayApi {
        this.order_id = orderId
        return this
    }

    fun build(): OrderWechatAppPayApi {
        // 生成签名
        generateSignature()
        return this
    }

    override fun getApi(): String = "order/wechat/app_pay"
}
