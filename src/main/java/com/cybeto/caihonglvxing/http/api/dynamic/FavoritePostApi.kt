/*
 * Carries one post_id to the signed "post/favorite" endpoint; setPostId must come before build(),
 * because signing happens in build().
 */
package com.cybeto.caihonglvxing.http.api.dynamic

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class FavoritePostApi : BaseSignedApi() {
    private var post_id: Int? = null

    override fun getApi(): String = "post/favorite"

    fun setPostId(postId: Int) = apply { post_id = postId }

    // 收藏结果（调用方不读取字段）
    class Bean

    fun build(): FavoritePostApi {
        generateSignature()
        return this
    }
}
