/*
 * Unsigned request for activity tags; each Category carries its own Tag list.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.hjq.http.config.IRequestApi

/**
 * 获取活动标签列表
 */
class GetActivityTagsApi : IRequestApi {
    override fun getApi() = "activity/tags"

    /**
     * Every property has a default, so Kotlin also gives this class a no-argument constructor,
     * where tags starts as an empty list rather than null.
     */
    data class Category(
        val id: Int? = null,
        val name: String? = null,
        val sort: Int? = null,
        val tags: List<Tag> = emptyList()
    )

    data class Tag(
        val id: Int? = null,
        val name: String? = null,
        val sort: Int? = null
    )
}
