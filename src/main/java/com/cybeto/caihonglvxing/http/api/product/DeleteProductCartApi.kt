/*
 * Builds a signed request to product/cart/delete that carries a list of ids. setIds chains into
 * build, which calls generateSignature.
 */
package com.cybeto.caihonglvxing.http.api.product

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

//从购物车删除
class DeleteProductCartApi : BaseSignedApi() {
    /**
     * Null until setIds runs. The list reference is stored as given, and an empty list is
     * accepted.
     */
    private var ids: List<Int>? = null

    override fun getApi(): String {
        return "product/cart/delete"
    }

    fun setIds(ids: List<Int>): DeleteProductCartApi {
        this.ids = ids
        return this
    }

    fun build(): DeleteProductCartApi {
        generateSignature()
        return this
    }
}
