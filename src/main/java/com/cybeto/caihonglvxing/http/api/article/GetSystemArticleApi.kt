/*
 * Signed request for one system article by id, plus the shape of its response. Chain setId, then
 * build, which runs generateSignature on the same instance; Bean carries the article and its
 * ordered detail blocks.
 */
package com.cybeto.caihonglvxing.http.api.article

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetSystemArticleApi : BaseSignedApi() {

    private var id: Int? = null

    override fun getApi(): String {
        return "system_article/get"
    }

    fun setId(id: Int) = apply {
        this.id = id
    }

    fun build() = apply {
        generateSignature()
    }

    data class Bean(
        val id: Int,
        val title: String?,
        val nickname: String?,
        val avatar: String?,
        val cover_url: String?,
        val detail: List<DetailItem>?,
        val created_at: String?,
        val updated_at: String?
    ) {

        /**
         * One body block marked by type; all other fields are nullable, so a block can hold any
         * subset of them.
         */
        data class DetailItem(
            val type: String,
            val title: String?,
            val content: String?,
            val image: String?,
            val image_width: Int?,
            val image_height: Int?,
            val video: String?,
            val video_cover: String?,
            val caption: String?
        )
    }
}
