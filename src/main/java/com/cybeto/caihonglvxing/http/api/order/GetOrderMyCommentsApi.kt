/*
 * Requests one page of the user's own comments. The page and page size are set through chained
 * setters, then build() calls generateSignature() and returns the same instance. Bean describes
 * one comment, with its product, SKU and media.
 */
package com.cybeto.caihonglvxing.http.api.order

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 我的评论列表接口
 */
class GetOrderMyCommentsApi : BaseSignedApi() {
    override fun getApi() = "order/my_comments"

    /**
     * The defaults fetch the first page of 20. Neither setter checks its value, so zero or
     * negative numbers are kept as given.
     */
    private var page: Int = 1
    private var page_size = 20

    fun setPage(page: Int): GetOrderMyCommentsApi {
        this.page = page
        return this
    }

    fun setPageSize(pageSize: Int): GetOrderMyCommentsApi {
        this.page_size = pageSize
        return this
    }

    fun build(): GetOrderMyCommentsApi {
        generateSignature()
        return this
    }

    /**
     * 评论列表响应数据结构
     */
    data class Bean(
        val id: Int,
        val user_id: Int?,
        val product_id: Int,
        val order_id: Int?,
        val order_item_id: Int?,
        val score: Int?,
        val comment: String?,
        val image_url_arr: List<String>?,
        val video_cover_url: String?,
        val video_url: String?,
        val is_anonymous: Boolean?,
        val like_count: Int?,
        val admin_reply: String?,
        val created_at: String?,
        val updated_at: String?,
        val product_name: String?,
        val sku_name: String?,
        val sku_image: String?,
    )
}
