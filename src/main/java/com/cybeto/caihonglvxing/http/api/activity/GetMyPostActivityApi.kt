/*
 * Carries paging for the signed request listing the current user's published activities,
 * defaulting to page 1 with 20 per page.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * desc：获取我发布的活动列表分页接口
 */
class GetMyPostActivityApi: BaseSignedApi() {
    /** 页码 */
    private var page = 1

    /** 每页数量 */
    private var page_size = 20

    override fun getApi() = "activity/my_published_activities"

    /**
     * No range check is done, so zero or negative pages are stored as given.
     */
    fun setPage(page: Int) = apply {
        this.page = page
    }
    fun setPageSize(pageSize: Int) = apply {
        this.page_size = pageSize
    }
}
