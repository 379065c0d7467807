/*
 * Builds a signed request to "coupon/receive" for one coupon. Set its id with setCouponId, then
 * call build, which runs generateSignature and returns this.
 */
package com.cybeto.caihonglvxing.http.api.coupon

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class PostCouponReceiveApi : BaseSignedApi() {
    private var coupon_id: Int? = null

    override fun getApi(): String {
        return "coupon/receive"
    }

    fun setCouponId(couponId: Int): PostCouponReceiveApi {
        this.coupon_id = couponId
        return this
    }

    fun build(): PostCouponReceiveApi {
        generateSignature()
        return this
    }
}
