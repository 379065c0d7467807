/*
 * Builds a signed request for the detail of one post, and holds the types for its response data.
 * Callers set the post id and then call build, which runs generateSignature from BaseSignedApi.
 * Both methods return the same instance, so the calls chain.
 */
package com.cybeto.caihonglvxing.http.api.dynamic

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取帖子详情接口
 * 需要签名
 */
class GetPostDetailApi : BaseSignedApi() {
    /**
     * Stays null until setPostId is called, and build does not check it.
     */
    private var post_id: Int? = null

    /**
     * Endpoint path for this request.
     */
    override fun getApi(): String = "post/detail"

    fun setPostId(postId: Int): GetPostDetailApi {
        this.post_id = postId
        return this
    }

    /**
     * Call this last in the chain, after the post id is set, since it signs the request as it
     * stands then.
     */
    fun build(): GetPostDetailApi {
        generateSignature()
        return this
    }

    /**
     * The like, comment and collection counts and the liked and favorite flags are var, so they
     * can be changed in place after decoding. The other fields are fixed once read.
     */
    data class Bean(
        val id: Int,
        val user_id: Int,
        val username: String?,
        val avatar: String?,
        val content: String?,
        val image_url_arr: List<String>?,
        val image_width: Int?,
        val image_height: Int?,
        val video_url: String?,
        val cover_url: String?,
        val video_duration: Int?,
        val created_at: String?,
        var like_count: Int,
        var comment_count: Int,
        var collection_count: Int,
        val view_count: Int,
        var is_liked: Boolean,
        var is_favorite: Boolean,
        val is_deleted: Boolean,
        val is_violated: Boolean,
        val type: Int,
        val tags: List<TagBean>?,
        val ip_location: String?,
        val address: String?,
        val province: String?,
        val city: String?,
        val district: String?,
        val location_visibility: Int?,
        val title: String?,
        val rewarded: Boolean?,
        val activity_id: String?,
        val activity_cover: String?,
        val activity_title: String?,
        val system_role: Int,
        val is_verified: Boolean,
        val vip_type: Int,
        val following: Boolean,
        val followed: Boolean,
        val is_mutual: Boolean?
    )

    /**
     * One entry of Bean.tags.
     */
    data class TagBean(
        val id: Int,
        val name: String
    )
}
