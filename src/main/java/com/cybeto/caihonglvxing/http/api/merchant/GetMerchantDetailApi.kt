/*
 * Names the merchant detail endpoint and holds a merchant id set through a chained setter. It has
 * no build or signing step.
 */
package com.cybeto.caihonglvxing.http.api.merchant

import com.hjq.http.config.IRequestApi

class GetMerchantDetailApi : IRequestApi {
    override fun getApi(): String = "merchant/info/detail"

    private var merchant_id: String? = null

    fun setMerchantId(merchantId: String?): GetMerchantDetailApi {
        this.merchant_id = merchantId
        return this
    }
}
