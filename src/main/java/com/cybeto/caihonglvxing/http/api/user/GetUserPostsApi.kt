/*
 * Paged request for the user's own posts, with the page size fixed at 20. setPage returns this for
 * chaining, and build calls generateSignature last.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取我发布的动态（分页），返回 GetDynamicListApi.Bean 列表
 */
class GetUserPostsApi : BaseSignedApi() {
    private var page: Int = 1
    private var page_size: Int = 20

    override fun getApi(): String = "post/my_posts"

    fun setPage(page: Int): GetUserPostsApi {
        this.page = page
        return this
    }

    fun build(): GetUserPostsApi {
        generateSignature()
        return this
    }
}
