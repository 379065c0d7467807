/*
 * Paged request for the user's comments, with the page size fixed at 20. Chain setPage, then
 * build, which calls generateSignature after the page is set. Bean is one comment together with
 * its post.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取我发表的评论（分页）
 */
class GetMyCommentApi : BaseSignedApi() {
    private var page: Int = 1
    private var page_size: Int = 20

    override fun getApi(): String = "post/my_comments"

    fun setPage(page: Int): GetMyCommentApi {
        this.page = page
        return this
    }

    fun build(): GetMyCommentApi {
        generateSignature()
        return this
    }

    // 单条评论及其所属动态
    data class Bean(
        val post_id: Int = 0,
        val post_first_image_url: String? = null,
        val avatar: String? = null,
        val username: String? = null,
        val created_at: String? = null,
        val content: String? = null
    )
}
