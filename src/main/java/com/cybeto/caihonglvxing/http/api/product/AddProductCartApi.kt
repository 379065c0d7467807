/*
 * Builds a signed request to product/cart/add that holds a product id, a SKU id and a number. Each
 * setter returns this so that calls chain, and build ends the chain by calling generateSignature.
 */
package com.cybeto.caihonglvxing.http.api.product

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

//添加到购物车
class AddProductCartApi : BaseSignedApi() {
    /**
     * All three stay null unless they are set, and nothing here checks them before signing.
     */
    private var product_id: Int? = null
    private var sku_id: Int? = null
    private var number: Int? = null

    override fun getApi(): String {
        return "product/cart/add"
    }

    fun setProductId(productId: Int): AddProductCartApi {
        product_id = productId
        return this
    }

    fun setSkuId(skuId: Int): AddProductCartApi {
        sku_id = skuId
        return this
    }

    fun setNumber(number: Int): AddProductCartApi {
        this.number = number
        return this
    }

    fun build(): AddProductCartApi {
        generateSignature()
        return this
    }
}
