/*
 * Builds a signed request to "coupon/my", filtered by status and paged, and defines Bean as the
 * shape of each returned row. The setters chain on the same instance. build calls
 * generateSignature and returns it.
 */
package com.cybeto.caihonglvxing.http.api.coupon

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetCouponPublicApi : BaseSignedApi() {
    /**
     * With no setter called, the request uses status 0 and page 1 with 20 items.
     */
    private var status: Int = 0
    private var page: Int = 1
    private var page_size: Int = 20

    override fun getApi(): String {
        return "coupon/my"
    }

    fun setPage(page: Int): GetCouponPublicApi {
        this.page = page
        return this
    }

    fun setPageSize(pageSize: Int): GetCouponPublicApi {
        this.page_size = pageSize
        return this
    }

    fun setStatus(status: Int): GetCouponPublicApi {
        this.status = status
        return this
    }

    fun build(): GetCouponPublicApi {
        generateSignature()
        return this
    }

    data class Bean(
        val id: Int,
        val coupon_id: Long?,
        val status: Int?,
        val receive_time: String?,
        val use_time: String?,
        val expire_at: String?,
        val name: String?,
        val type: Int?,
        val value: Double?,
        val discount_rate: Double?,
        val min_spend: Double?
    )
}
