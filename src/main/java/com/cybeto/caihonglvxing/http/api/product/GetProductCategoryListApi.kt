/*
 * Builds a signed request to product/category/list filtered by parent_id. Bean holds each
 * category's id, name and parent id. build calls generateSignature.
 */
package com.cybeto.caihonglvxing.http.api.product

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

//获取商品分类列表
class GetProductCategoryListApi : BaseSignedApi() {
    /**
     * Defaults to 1 when setParentId is never called.
     */
    private var parent_id: Int = 1

    override fun getApi(): String {
        return "product/category/list"
    }

    fun setParentId(parentId: Int): GetProductCategoryListApi {
        this.parent_id = parentId
        return this
    }

    fun build(): GetProductCategoryListApi {
        generateSignature()
        return this
    }

    /**
     * Only id is non-nullable.
     */
    data class Bean(
        val id: Int,
        val name: String?,
        val parent_id: Int?
    )
}
