/*
 * Builds a signed request to product/comments for one product, paged by page and page_size. Each
 * setter returns this so that calls chain before build, which calls generateSignature.
 */
package com.cybeto.caihonglvxing.http.api.product

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

//获取商品评论
class GetProductCommentsApi : BaseSignedApi() {

    /**
     * product_id stays null unless setProductId runs, while paging defaults to page 1 with 20
     * items per page.
     */
    private var product_id: Int? = null
    private var page: Int = 1
    private var page_size: Int = 20

    override fun getApi(): String {
        return "product/comments"
    }

    fun setProductId(productId: Int): GetProductCommentsApi {
        product_id = productId
        return this
    }

    fun setPage(page: Int): GetProductCommentsApi {
        this.page = page
        return this
    }

    fun setPageSize(pageSize: Int): GetProductCommentsApi {
        this.page_size = pageSize
        return this
    }

    fun build(): GetProductCommentsApi {
        generateSignature()
        return this
    }

}
