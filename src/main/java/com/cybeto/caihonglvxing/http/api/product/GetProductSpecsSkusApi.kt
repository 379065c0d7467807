/*
 * Describes a signed request to the product/specs_skus path and the data classes its reply is read
 * into. A caller sets the product id, then calls build(), which runs generateSignature() on the
 * same instance and returns it.
 */
package com.cybeto.caihonglvxing.http.api.product

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetProductSpecsSkusApi : BaseSignedApi() {

    /**
     * Stays null until setProductId is called; nothing here checks it before build().
     */
    private var id: Int? = null

    override fun getApi(): String {
        return "product/specs_skus"
    }

    fun setProductId(productId: Int): GetProductSpecsSkusApi {
        this.id = productId
        return this
    }

    fun build(): GetProductSpecsSkusApi {
        generateSignature()
        return this
    }

    data class DataBean(
        val product_id: Int,
        val skus: List<SkuItem>?,
        val specs: List<SpecItem>?
    )

    data class SpecItem(
        val id: Int,
        val name: String?,
        val order: Int?,
        val values: List<SpecValueItem>?
    )

    /**
     * Unlike the other fields, selected is mutable and defaults to false when not passed.
     */
    data class SpecValueItem(
        val id: Int,
        val value: String?,
        val picture: String?,
        var selected: Boolean = false
    )

    /**
     * spec_values reuses SpecValueItem, so each SKU carries its own selected flags.
     */
    data class SkuItem(
        val status: Int?,
        val created_at: String?,
        val name: String?,
        val picture: String?,
        val original_price: Double?,
        val product_id: Int?,
        val discount_price: Double?,
        val weight: Double?,
        val spec_json: Map<String, String>?,
        val id: Int,
        val sku_code: String?,
        val stock: Int?,
        val updated_at: String?,
        val sales_count: Int?,
        val spec_values: List<SpecValueItem>?
    )
}
