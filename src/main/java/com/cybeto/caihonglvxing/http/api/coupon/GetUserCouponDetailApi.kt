/*
 * Builds a signed request to "coupon/user_coupon_detail" for one user coupon. Pick the coupon with
 * setUserCouponId before build runs generateSignature.
 */
package com.cybeto.caihonglvxing.http.api.coupon

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetUserCouponDetailApi : BaseSignedApi() {
    /**
     * Stays null unless setUserCouponId is called.
     */
    private var user_coupon_id: Int? = null

    override fun getApi(): String {
        return "coupon/user_coupon_detail"
    }

    fun setUserCouponId(id: Int): GetUserCouponDetailApi {
        user_coupon_id = id
        return this
    }

    fun build(): GetUserCouponDetailApi {
        generateSignature()
        return this
    }
}
