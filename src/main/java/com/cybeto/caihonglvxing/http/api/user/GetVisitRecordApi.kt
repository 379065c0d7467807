/*
 * Builds a signed, paged request for the records of users who visited the current user. Setters
 * for page and size chain on the same object and build signs it last. In Bean, user_id and
 * visitor_id are non-null Ints, while the other fields, including the read flag, may be null.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取我被访问过的记录
 */
class GetVisitRecordApi : BaseSignedApi() {
    private var page: Int = 1
    private var page_size: Int = 20

    override fun getApi(): String = "visit/visitors"

    fun setPage(page: Int): GetVisitRecordApi {
        this.page = page
        return this
    }

    fun setPageSize(pageSize: Int): GetVisitRecordApi {
        this.page_size = pageSize
        return this
    }

    fun build(): GetVisitRecordApi {
        // 生成签名
        generateSignature()
        return this
    }

    // 根据后端响应数据结构定义
    data class Bean(
        val user_id: Int,
        val visitor_id: Int,
        val avatar: String?,
        val username: String?,
        val distance: Double?,
        val updated_at: String?,
        val height: Int?,
        val weight: Int?,
        val birthday: String?,
        val role: Int?,
        val read: Boolean?
    )
}
