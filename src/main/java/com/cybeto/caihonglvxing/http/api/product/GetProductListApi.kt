/*
 * Describes a paged product-list request and the shape of each product returned. The fluent
 * setters change private fields and return the same instance, so calls chain. build() then calls
 * generateSignature() from BaseSignedApi. Any setter called after build() runs after that
 * signature step.
 */
package com.cybeto.caihonglvxing.http.api.product

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 商品列表接口
 */
class GetProductListApi : BaseSignedApi() {
    override fun getApi(): String = "product/list"

    private var page = 1
    private var page_size = 20
    /**
     * Stays null unless setCategoryId is called; there is no way to clear it back to null.
     */
    private var category_id: Int? = null

    /**
     * 页码（默认:1）
     */
    fun setPage(page: Int): GetProductListApi {
        // There is no range check, so zero or negative page numbers are stored as given.
        this.page = page
        return this
    }

    /**
     * 单页大小（默认:20）
     */
    fun setPageSize(pageSize: Int): GetProductListApi {
        this.page_size = pageSize
        return this
    }

    /**
     * 分类id
     */
    fun setCategoryId(categoryId: Int): GetProductListApi {
        this.category_id = categoryId
        return this
    }

    fun build(): GetProductListApi {
        // Runs each time build() is called, on whatever field values are set at that moment.
        generateSignature()
        return this
    }


    /**
     * Only id is non-nullable, so code reading any other field must handle null.
     */
    data class Bean(
            //商品id
            val id: Int,
            //商品名
            val name: String?,
            //商品主图
            val main_picture: String?,
            //图文列表
            val image_url_arr: List<String>?,
            //视频封面
            val video_cover_url: String?,
            //商品视频
            val video_url: String?,
            //商品浏览量
            val view_count: Int?,
            //商品详情内容
            val detail: String?,
            //商品详情图集
            val detail_url_arr: List<String>?,
            //标签列表
            val tag_arr: List<String>?,
            //商品状态
            val status: Int?,
            //商品排序
            val order: Int?,
            //商品品牌
            val brand: String?,
            //商品销量
            val sales_count: Int?,
            //商品评论数
            val comment_count: Int?,
            //商品售价最小值
            val min_price: Double?,
            //商品售价最大值
            val max_price: Double?,
            //商品库存总数量
            val stock_total: Int?,
            //是否推荐
            val is_recommend: Boolean?,
            //是否热买
            val is_hot: Boolean?,
            //是否支持退货
            val can_return: Boolean?,
            //服务简述
            val service: String?
    )
}
