/*
 * Describes a signed request for a post's comments. Bean is one comment and can hold nested
 * replies in sub_comments, and List wraps the returned array. Callers chain setPostId and then
 * build. Field types spell out kotlin.collections.List because the nested List class would
 * otherwise shadow that name.
 */
package com.cybeto.caihonglvxing.http.api.dynamic

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取动态评论列表 API
 */
class GetPostCommentsApi : BaseSignedApi() {

    override fun getApi(): String = "post/comments"

    /**
     * Only written by setPostId; null until it is called.
     */
    private var post_id: Int? = null

    fun setPostId(postId: Int): GetPostCommentsApi {
        this.post_id = postId
        return this
    }

    /**
     * 评论数据
     */
    data class Bean(
        val id: Int,
        val post_id: Int,
        val user_id: Int,
        val username: String?,
        val avatar: String?,
        val content: String?,
        val created_at: String?,
        val ip_location: String?,
        val reply_to_comment_id: Int,
        val father_comment_id: Int,
        val reply_to_nickname: String?,
        val is_deleted: Boolean, // 是否删除
        val rewarded: Boolean, // 是否被打赏
        val system_role: Int = 0, // 系统角色
        val is_verified: Boolean = false, // 是否认证用户
        val sub_comments: kotlin.collections.List<Bean>? = null,
        val image_url_arr: kotlin.collections.List<String>? = null
    )
    /**
     * Set post_id before build. Build runs generateSignature and ends the chain.
     */
    // 评论列表（{ list: [...] }）
    class List(
        val list: kotlin.collections.List<Bean>? = null
    )

    fun build(): GetPostCommentsApi {
        /**
         * A setter called after build runs after the signature has been made.
         */
        generateSignature()
        return this
    }
}
