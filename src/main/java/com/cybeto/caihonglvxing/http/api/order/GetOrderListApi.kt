/*
 * Describes a signed request to the "order/list" endpoint and the shapes used to read its reply.
 * Page, page size and status start at defaults and can be changed through chainable setters;
 * build() then calls the base class's generateSignature() and returns the same instance. Bean
 * models one order and holds its line items as a list of OrderLineBean.
 */
package com.cybeto.caihonglvxing.http.api.order

import com.google.gson.annotations.SerializedName
import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetOrderListApi : BaseSignedApi() {
    /**
     * Starts at 1, so a request built without setPage asks for page 1.
     */
    private var page: Int = 1
    private var page_size: Int = 20
    /**
     * Stays at -1 unless setStatus is called.
     */
    private var status: Int = -1

    override fun getApi(): String = "order/list"

    /**
     * Each setter stores its value and returns this, so calls can be chained before build().
     */
    fun setPage(page: Int): GetOrderListApi {
        this.page = page; return this
    }

    fun setPageSize(pageSize: Int): GetOrderListApi {
        this.page_size = pageSize; return this
    }

    fun setStatus(status: Int): GetOrderListApi {
        this.status = status; return this
    }

    /**
     * Call after the setters. It returns this same object rather than a copy.
     */
    fun build(): GetOrderListApi {
        generateSignature()
        return this
    }

    /**
     * Every field is nullable and defaults to null, so callers must null-check each value they
     * read.
     */
    data class Bean(
        val id: Int? = null,
        val user_id: Int? = null,
        val order_no: String? = null,
        val status: Int? = null,
        val total_price: Double? = null,
        val final_price: Double? = null,
        val shipping_fee: Double? = null,
        val name: String? = null,
        val phone: String? = null,
        val province: String? = null,
        val city: String? = null,
        val district: String? = null,
        val address: String? = null,
        val created_at: String? = null,
        val updated_at: String? = null,
        val payment_time: String? = null,
        val payment_method: String? = null,
        val user_note: String? = null,
        val receive_time: String? = null,
        val delivery_time: String? = null,
        val close_time: String? = null,
        val admin_note: String? = null,
        val is_deleted: Boolean? = null,
        val use_coupon: Boolean? = null,
        val user_coupon_id: Int? = null,
        val after_sale_status: Int? = null,
        val items: List<OrderLineBean>? = null
    )

    /**
     * is_commented is read from the JSON key "commented", with "is_commented" accepted as an
     * alternate key.
     */
    data class OrderLineBean(
        val id: Int? = null,
        val order_id: Int? = null,
        val product_id: Int? = null,
        val sku_id: Int? = null,
        val product_name: String? = null,
        val sku_name: String? = null,
        val sku_image: String? = null,
        val price: Double? = null,
        val total_price: Double? = null,
        val number: Int? = null,
        @SerializedName(value = "commented", alternate = ["is_commented"])
        val is_commented: Boolean? = null,
        val created_at: String? = null,
        val updated_at: String? = null
    )
}
