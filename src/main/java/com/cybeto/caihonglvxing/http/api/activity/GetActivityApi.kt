/*
 * Describes the paged request for "activity/list" and the data shapes its results are read into.
 * Callers chain the setters to fill the page, page size, tag and status filters, and values that
 * are not set stay null. Every field of Bean is nullable, so each read needs a null check, while
 * Tag's id and name are not nullable.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.hjq.http.config.IRequestApi

class GetActivityApi : IRequestApi {

    private var page: Int? = null
    private var page_size: Int? = null
    /**
     * tag_id and status are Strings here, whereas the create request sends tags as a list of Ints.
     */
    private var tag_id: String? = null
    private var status: String? = null

    override fun getApi(): String {
        return "activity/list"
    }

    fun setPage(page: Int?): GetActivityApi {
        this.page = page
        return this
    }

    fun setPageSize(page_size: Int?): GetActivityApi {
        this.page_size = page_size
        return this
    }

    fun setTagId(tag_id: String?): GetActivityApi {
        this.tag_id = tag_id
        return this
    }
    fun setStatus(status: String?): GetActivityApi {
        this.status = status
        return this
    }

    data class Tag(
        val id: Int,
        val name: String
    )

    data class Bean(
        val id: Int?,
        val tags: List<Tag>?,
        val title: String?,
        val intro: String?,
        val status: Int?,
        val activity_status: Int?,
        val cover_url: String?,
        val participant_count: String?,
        val min_participant_count: Int?,
        val expense: String?,
        val gathering_time: String?,
        val gathering_place_province: String?,
        val gathering_place_city: String?,
        val gathering_place_district: String?,
        val gathering_place_address: String?,
        val gathering_place_latitude: Double?,
        val gathering_place_longitude: Double?
    )
}
