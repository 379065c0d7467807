package com.cybeto.caihonglvxing.http.api.order

import com.google.gson.annotations.SerializedName

/** 物流轨迹一条 */
data class LogisticsTraceDetail(
    val desc: String? = null,
    val time: Long? = null,
    @SerializedName("timeDesc") val timeDesc: String? = null,
    @SerializedName("areaCode") val areaCode: String? = null,
    @SerializedName("areaName") val areaName: String? = null,
    @SerializedName("logisticsStatus") val logisticsStatus: String? = null,
    @SerializedName("subLogisticsStatus") val subLogisticsStatus: String? = null,
)
