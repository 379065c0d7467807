/*
 * Describes a signed request for one product's details. getApi() supplies the endpoint path,
 * setProductId() stores the id, and build() runs generateSignature() from BaseSignedApi. Call
 * setProductId() before build() so the id is already set when the signature is made. Bean and
 * ProductComment give the response shape: snake_case fields, all nullable except id.
 */
package com.cybeto.caihonglvxing.http.api.product

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取商品详情接口
 */
class GetProductDetailApi : BaseSignedApi() {

    /**
     * 商品ID
     */
    private var id: Int? = null

    /**
     * Returns the endpoint path as a relative string with no leading slash.
     */
    override fun getApi(): String {
        return "product/detail"
    }

    /**
     * 设置商品ID
     * @param productId 商品ID
     */
    fun setProductId(productId: Int) = apply {
        // apply returns this same instance, so calls chain, for example
        // GetProductDetailApi().setProductId(5).build(); until this runs, id stays null.
        this.id = productId
    }

    /**
     * 构建请求参数
     */
    fun build() = apply {
        // 生成签名
        generateSignature()
    }

    /**
     * 响应数据Bean
     */
    data class Bean(
        val id: Int,
        val name: String?,
        val main_picture: String?,
        val image_url_arr: List<String>?,
        val video_cover_url: String?,
        val video_url: String?,
        val view_count: Int?,
        val detail: String?,
        val detail_url_arr: List<String>?,
        val tag_arr: List<String>?,
        val status: Int?,
        val order: Int?,
        val brand: String?,
        val sales_count: Int?,
        val comment_count: Int?,
        val min_price: Double?,
        val max_price: Double?,
        val stock_total: Int?,
        val is_recommend: Boolean?,
        val is_hot: Boolean?,
        val can_return: Boolean?,
        val service: String?,
        val comments: List<ProductComment>?
    )

    /**
     * 商品评论Bean
     */
    data class ProductComment(
        val id: Int,
        val user_id: Int?,
        val product_id: Int?,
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
        val avatar: String?,
        val nickname: String?
    )
}
