/*
 * Builds a signed request to product/cart/list, paged by page and page_size. Bean describes each
 * cart row, joining cart fields with product and SKU details such as prices and stock. Each setter
 * returns this, and build calls generateSignature.
 */
package com.cybeto.caihonglvxing.http.api.product

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

//获取购物车列表
class GetProductCartListApi : BaseSignedApi() {

    /**
     * Without setter calls, the request asks for page 1 with 50 rows.
     */
    private var page: Int=1
    private var page_size: Int = 50

    override fun getApi(): String {
        return "product/cart/list"
    }

    fun setPage(page: Int): GetProductCartListApi {
        this.page = page
        return this
    }

    fun setPageSize(pageSize: Int): GetProductCartListApi {
        this.page_size = pageSize
        return this
    }

    fun build(): GetProductCartListApi {
        generateSignature()
        return this
    }

    /**
     * Every field is nullable and defaults to null, so a Bean can be created from any subset of
     * values.
     */
    data class Bean(
        val id: Int? = null,
        val user_id: Int? = null,
        val created_at: String? = null,
        val updated_at: String? = null,
        val product_id: Int? = null,
        val sku_id: Int? = null,
        val number: Int? = null,
        val product_name: String? = null,
        val product_main_picture: String? = null,
        val product_status: Int? = null,
        val sku_name: String? = null,
        val sku_picture: String? = null,
        val original_price: Double? = null,
        val discount_price: Double? = null,
        val stock: Int? = null,
        val sku_status: Int? = null
    )

}
