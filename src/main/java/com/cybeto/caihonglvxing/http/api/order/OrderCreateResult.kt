/*
 * Reads the order ID from the create-order data whatever its JSON type and turns it into a string.
 */
package com.cybeto.caihonglvxing.http.api.order

import com.google.gson.annotations.SerializedName

/** 创建订单接口 data，仅解析订单 ID；兼容 id 为数字或字符串 */
data class OrderCreateResult(
    @SerializedName("id") val id: Any? = null,
) {
    /**
     * A JSON number such as 123, which Gson reads into Any as the Double 123.0, yields "123"
     * rather than "123.0"; a fractional value is truncated by toLong, and a missing id yields an
     * empty string.
     */
    fun orderIdString(): String = when (val v = id) {
        null -> ""
        is Number -> v.toLong().toString()
        is String -> v
        else -> v.toString()
    }
}
