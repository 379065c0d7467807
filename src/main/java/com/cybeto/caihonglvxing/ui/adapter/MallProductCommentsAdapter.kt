/*
 * Lists a product's comments. Each row uses the preview comment layout and is passed whole, with
 * itemView and context, to MallProductCommentBinder.bind, so how a comment looks is decided in
 * that binder.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.product.GetProductDetailApi
import com.cybeto.caihonglvxing.ui.activity.mall.MallProductCommentBinder

/**
 * 商城商品详情页 - 评论列表 Adapter
 *
 * 复用 [MallProductCommentBinder] 完成整个 item 的绑定逻辑，
 * Adapter 本身只需 inflate [R.layout.item_mall_product_detail_preview_comment] 作为 itemView。
 */
class MallProductCommentsAdapter(context: Context) :
    AppAdapter<GetProductDetailApi.ProductComment>(context) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): AppAdapter<GetProductDetailApi.ProductComment>.AppViewHolder = ViewHolder()

    inner class ViewHolder : AppAdapter<GetProductDetailApi.ProductComment>.AppViewHolder(
        R.layout.item_mall_product_detail_preview_comment,
    ) {
        override fun onBindView(position: Int) {
            // A null item skips binding and leaves the row's previous content.
            val comment = getItem(position) ?: return
            MallProductCommentBinder.bind(itemView, comment, context)
        }
    }
}
