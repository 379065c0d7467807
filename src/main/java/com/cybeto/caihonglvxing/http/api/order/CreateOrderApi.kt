/*
 * Creates an order. Each setter stores one value and returns this, so calls chain and end with
 * build(). build() calls generateSignature() and returns the same instance. Every field starts as
 * null and keeps null if its setter is never called.
 */
package com.cybeto.caihonglvxing.http.api.order

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class CreateOrderApi : BaseSignedApi() {

    override fun getApi() = "order/create"

    private var address_id: Int? = null
    private var shipping_fee: Int? = null
    /**
     * setCartIds accepts null, so this list can be cleared again after it has been set.
     */
    private var cart_ids: List<String>? = null
    private var items: List<OrderCreateItem>? = null
    private var user_note: String? = null
    private var user_coupon_id: Int? = null

    fun setAddressId(id: Int): CreateOrderApi {
        this.address_id = id
        return this
    }
    /**
     * Stores the given Int unchanged. No unit conversion happens here, so a fee of 12 is held as
     * 12.
     */
    fun setShippingFeeYuan(fee: Int): CreateOrderApi {
        this.shipping_fee = fee
        return this
    }
    fun setCartIds(ids: List<String>?): CreateOrderApi {
        this.cart_ids = ids
        return this
    }

    fun setItems(items: List<OrderCreateItem>): CreateOrderApi {
        this.items = items
        return this
    }

    fun setUserNote(note: String?): CreateOrderApi {
        this.user_note = note
        return this
    }

    fun setUserCouponId(id: Int?): CreateOrderApi {
        this.user_coupon_id = id
        return this
    }

    fun build(): CreateOrderApi {
        generateSignature()
        return this
    }

}
