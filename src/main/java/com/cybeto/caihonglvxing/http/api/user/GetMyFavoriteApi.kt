/*
 * Paged request for the user's favourite posts, with the page size fixed at 20. setPage picks the
 * page, then build calls generateSignature and returns the same object.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取我收藏的动态（分页），返回 GetDynamicListApi.Bean 列表
 */
class GetMyFavoriteApi : BaseSignedApi() {
    private var page: Int = 1
    private var page_size: Int = 20

    override fun getApi(): String = "post/my_favorites"

    fun setPage(page: Int): GetMyFavoriteApi {
        this.page = page
        return this
    }

    fun build(): GetMyFavoriteApi {
        generateSignature()
        return this
    }
}
