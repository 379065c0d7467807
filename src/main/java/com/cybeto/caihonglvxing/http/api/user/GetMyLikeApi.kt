/*
 * Paged request for posts the user liked, with the page size fixed at 20. Call setPage first, then
 * build, which runs generateSignature and returns this.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取我点赞的动态（分页），返回 GetDynamicListApi.Bean 列表
 */
class GetMyLikeApi : BaseSignedApi() {
    private var page: Int = 1
    private var page_size: Int = 20

    override fun getApi(): String = "post/my_likes"

    fun setPage(page: Int): GetMyLikeApi {
        this.page = page
        return this
    }

    fun build(): GetMyLikeApi {
        generateSignature()
        return this
    }
}
