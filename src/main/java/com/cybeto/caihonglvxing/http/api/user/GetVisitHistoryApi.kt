/*
 * Builds a signed, paged request for the users the current user recently viewed, at one fixed
 * path. Setters for page and size return the same object for chaining, build signs it, and Bean
 * holds one viewed user with every field nullable.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取我最近浏览过的用户列表
 */
class GetVisitHistoryApi : BaseSignedApi() {
    /**
     * Page starts at 1 and size at 20 unless set; neither setter checks its value.
     */
    private var page: Int = 1
    private var page_size: Int = 20

    override fun getApi(): String = "visit/my_visits"

    fun setPage(page: Int): GetVisitHistoryApi {
        this.page = page
        return this
    }

    fun setPageSize(pageSize: Int): GetVisitHistoryApi {
        this.page_size = pageSize
        return this
    }

    fun build(): GetVisitHistoryApi {
        // 生成签名
        generateSignature()
        return this
    }

    // 响应中的单条浏览记录
    data class Bean(
        val user_id: Int?,
        val username: String?,
        val avatar: String?,
        val distance: Double?,
        val updated_at: String?,
        val height: Int?,
        val weight: Int?,
        val birthday: String?,
        val role: Int?
    )
}
