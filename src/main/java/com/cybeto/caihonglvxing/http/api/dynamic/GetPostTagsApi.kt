/*
 * Names the post tags endpoint and holds the Tag and TagCategory types that group tag ids and
 * names.
 */
package com.cybeto.caihonglvxing.http.api.dynamic

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetPostTagsApi : BaseSignedApi() {

    override fun getApi() = "post/tags"

    data class Tag(
        val id: Int,
        val name: String
    )

    data class TagCategory(
        val name: String?,
        val tags: List<Tag>?
    )
}
