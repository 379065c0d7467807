/*
 * Builds a signed request to the "post/list" path, holding a page number, page size and optional
 * filters set through chainable setters, plus data classes shaped as a post record and its tags.
 */
package com.cybeto.caihonglvxing.http.api.dynamic

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 描述：动态列表接口
 */
class GetDynamicListApi : BaseSignedApi() {
    override fun getApi(): String {
        return "post/list"
    }



    private var page = 1       // 页码
    private var pageSize = 40  // 每页数量
    /**
     * These four filters stay null until their setter is called, so an unset filter differs from
     * any real value.
     */
    private var type: Int? = null
    private var tag: Int? = null
    private var activity_id: String? = null
    private var popular: Boolean? = null

    /**
     * apply returns this same object, so setPage(2).setPageSize(10) leaves page 2 and pageSize 10
     * on it; no value is range-checked.
     */
    fun setPage(page: Int) = apply { this.page = page }
    fun setPageSize(pageSize: Int) = apply { this.pageSize = pageSize }
    fun setType(type: Int) = apply { this.type = type }
    fun setTag(tag: Int) = apply { this.tag = tag }
    fun setActivityId(activity_id: String) = apply { this.activity_id = activity_id }
    fun setPopular(popular: Boolean) = apply { this.popular = popular }


    /**
     * Only id, user_id, like_count, comment_count, is_liked and type are non-null.
     */
    data class Bean(
        val id: String,
        val user_id: String,
        val username: String?,
        val avatar: String?,
        val content: String?,

        val image_url_arr: List<String>?,
        val image_width: Int?,
        val image_height: Int?,

        val video_url: String?,
        val cover_url: String?,
        val video_duration: String?,

        val created_at: String?,
        val like_count: Int,
        val comment_count: Int,
        val is_liked: Boolean,

        val tags: List<TagBean>?,  // 标签列表

        val type: Int,
        val location: String?,
        val city: String?,
        val address: String?,
        val location_visibility: Int?,
        val activity_id: String?,
        val activity_title: String?
    )

    data class TagBean(
        val id: Int,
        val name: String
    )

}
