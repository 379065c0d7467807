/*
 * Holds one order's detail as read from JSON by Gson. Every property is nullable with a null
 * default, and each JSON key matches its property name. Order lines reuse the order-list API's
 * line type, and shipment tracking sits in the nested logistics record.
 */
package com.cybeto.caihonglvxing.http.api.order

import com.google.gson.annotations.SerializedName

/**
 * Timestamps stay as raw strings and money amounts as Double; nothing here parses or checks them.
 */
data class OrderDetailBean(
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
	val coupon_id: Int? = null,
	val coupon_name: String? = null,
	val after_sale_status: Int? = null,
	val items: List<GetOrderListApi.OrderLineBean>? = null,
	val logistics: LogisticsBean? = null
) {
	/**
	 * The SerializedName on detail_list repeats the property name, so the key is "detail_list"
	 * either way. Its elements are typed Any, so Gson fills them with generic maps, lists or
	 * primitives.
	 */
	data class LogisticsBean(
		val status_text: String? = null,
		val status: String? = null,
		val last_message: String? = null,
		val company: String? = null,
		val tracking_number: String? = null,
		val website: String? = null,
		val mobile: String? = null,
		val created_at: String? = null,
		val updated_at: String? = null,
		val order_id: Int? = null,
		val id: Int? = null,
		@SerializedName("detail_list")
		val detail_list: List<Any>? = null
	)
}
