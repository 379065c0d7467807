/*
 * Builds the paged "activity/members" request: the setters fill activity_id, page and page_size
 * and each returns the same instance for chaining.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.hjq.http.config.IRequestApi

class GetActivityMembersApi : IRequestApi {

    /**
     * All three fields stay null until their setter is called.
     */
    private var activity_id: Int? = null
    private var page: Int? = null
    private var page_size: Int? = null

    override fun getApi(): String {
        return "activity/members"
    }

    fun setActivityId(activityId: Int?): GetActivityMembersApi {
        this.activity_id = activityId
        return this
    }

    fun setPage(page: Int?): GetActivityMembersApi {
        this.page = page
        return this
    }

    fun setPageSize(pageSize: Int?): GetActivityMembersApi {
        this.page_size = pageSize
        return this
    }
}
