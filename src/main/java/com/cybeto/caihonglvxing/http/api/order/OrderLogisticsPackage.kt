package com.cybeto.caihonglvxing.http.api.order

import com.google.gson.annotations.SerializedName

/** 物流包裹 */
data class OrderLogisticsPackage(
    val id: Int? = null,
    @SerializedName("order_id") val order_id: Int? = null,
    val company: String? = null,
    @SerializedName("tracking_number") val tracking_number: String? = null,
    val last_message: String? = null,
    val status: String? = null,
    val status_text: String? = null,
    val website: String? = null,
    val mobile: String? = null,
    @SerializedName("created_at") val created_at: String? = null,
    @SerializedName("updated_at") val updated_at: String? = null,
    @SerializedName("detail_list") val detail_list: List<LogisticsTraceDetail>? = null,
)
