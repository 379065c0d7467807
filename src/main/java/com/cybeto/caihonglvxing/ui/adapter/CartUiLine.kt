package com.cybeto.caihonglvxing.ui.adapter

import com.cybeto.caihonglvxing.http.api.product.GetProductCartListApi

/** 购物车条目的 UI 选中状态 */
data class CartUiLine(
    var row: GetProductCartListApi.Bean,
    var selected: Boolean = false
)
