/*
 * Describes a signed request to product/cart/update carrying a cart id and a number; both setters
 * return this so they chain into build(), which calls generateSignature().
 */
package com.cybeto.caihonglvxing.http.api.product

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class UpdateProductCartApi : BaseSignedApi() {

    private var id: Int? = null
    private var number: Int? = null

    override fun getApi(): String {
        return "product/cart/update"
    }

    fun setCartId(id: Int): UpdateProductCartApi {
        this.id = id
        return this
    }

    fun setNumber(number: Int): UpdateProductCartApi {
        this.number = number
        return this
    }

    fun build(): UpdateProductCartApi {
        generateSignature()
        return this
    }
}
