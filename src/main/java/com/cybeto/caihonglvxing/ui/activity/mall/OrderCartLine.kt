package com.cybeto.caihonglvxing.ui.activity.mall

/** 订单内的商品行 */
data class OrderCartLine(
    val cart_id: String? = null,
    val product_id: Int,
    val product_name: String?,
    val sku_id: Int,
    val sku_name: String?,
    val sku_picture: String?,
    val discount_price: Double?,
    val original_price: Double?,
    val stock: Int,
    val number: Int
)
