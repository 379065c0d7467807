package com.cybeto.caihonglvxing.http.api.order

import com.google.gson.annotations.SerializedName

/**
 * 微信支付结果
 */
data class OrderWechatPayResult(
    val appid: String? = null,
    val noncestr: String? = null,
    val partnerid: String? = null,
    val prepayid: String? = null,
    @SerializedName("package")
    val packageValue: String? = null,
    val sign: String? = null,
    val timestamp: Any? = null,
)
