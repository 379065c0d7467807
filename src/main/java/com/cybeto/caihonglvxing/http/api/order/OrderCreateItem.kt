package com.cybeto.caihonglvxing.http.api.order

/** 下单商品项 */
data class OrderCreateItem(
    val sku_id: Int,
    val number: Int,
)
