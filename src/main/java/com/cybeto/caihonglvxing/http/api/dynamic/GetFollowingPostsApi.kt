/*
 * Signed request for posts of followed users at "post/following_posts", starting at page 1 with 20
 * per page unless its chainable setters change them.
 */
package com.cybeto.caihonglvxing.http.api.dynamic

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 描述：获取关注列表的动态
 */
class GetFollowingPostsApi : BaseSignedApi() {
    override fun getApi(): String = "post/following_posts"

    private var page: Int = 1
    private var page_size: Int = 20

    fun setPage(page: Int) = apply { this.page = page }
    fun setPageSize(pageSize: Int) = apply { this.page_size = pageSize }
}
