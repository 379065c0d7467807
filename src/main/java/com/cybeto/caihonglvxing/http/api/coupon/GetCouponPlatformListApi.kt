/*
 * Builds a signed, paged request to "coupon/public" and defines Bean as the shape of each listed
 * coupon. The setters change this instance and return it for chaining. build then runs
 * generateSignature and returns the same object.
 */
package com.cybeto.caihonglvxing.http.api.coupon

import com.google.gson.annotations.SerializedName
import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetCouponPlatformListApi : BaseSignedApi() {
    private var page: Int = 1
    private var page_size: Int = 20

    override fun getApi(): String {
        return "coupon/public"
    }

    fun setPage(page: Int): GetCouponPlatformListApi {
        this.page = page
        return this
    }

    fun setPageSize(pageSize: Int): GetCouponPlatformListApi {
        this.page_size = pageSize
        return this
    }

    fun build(): GetCouponPlatformListApi {
        generateSignature()
        return this
    }

    /**
     * Gson matches JSON keys to property names as written, so only can_receive is renamed, to
     * canReceive.
     */
    data class Bean(
        val id: Int,
        val name: String?,
        val type: Int?,
        val value: Double?,
        val discount_rate: Double?,
        val min_spend: Double?,
        val total_count: Int?,
        val receive_limit: Int?,
        val expire_time: String?,
        @SerializedName("can_receive") val canReceive: Boolean?
    )
}
