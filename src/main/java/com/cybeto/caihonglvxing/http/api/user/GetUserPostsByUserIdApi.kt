/*
 * Paged request for one user's posts, with the page size fixed at 20. setUserId and setPage each
 * return this for chaining, and build calls generateSignature last. user_id stays null until
 * setUserId is called.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取指定用户发布的动态（分页），返回 GetDynamicListApi.Bean 列表
 */
class GetUserPostsByUserIdApi : BaseSignedApi() {
    private var user_id: String? = null
    /**
     * Private on purpose: OtherProfileActivity's `page` inside `apply {}` must stay its own.
     */
    private var page: Int = 1
    private var page_size: Int = 20

    override fun getApi(): String = "post/user_posts"

    fun setUserId(userId: String?): GetUserPostsByUserIdApi {
        this.user_id = userId
        return this
    }

    fun setPage(page: Int): GetUserPostsByUserIdApi {
        this.page = page
        return this
    }

    fun build(): GetUserPostsByUserIdApi {
        generateSignature()
        return this
    }
}
