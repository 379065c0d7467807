/*
 * Likes a post. The post id is set through a chained setter, then build() calls
 * generateSignature() and returns the same instance. Bean holds the like state and like count.
 */
package com.cybeto.caihonglvxing.http.api.dynamic

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 点赞动态
 */
class LikePostApi : BaseSignedApi() {

    /**
     * Stays null until setPostId is called, because nothing else in this class assigns it.
     */
    private var post_id: Int? = null

    override fun getApi() = "post/like"

    fun setPostId(postId: Int): LikePostApi {
        post_id = postId
        return this
    }

    /**
     * Call setPostId before build(); build() does not check it.
     */
    // 点赞后的状态和点赞数
    data class Bean(
        val is_liked: Boolean? = null,
        val like_count: Int? = null
    )

    fun build(): LikePostApi {
        generateSignature()
        return this
    }
}
