/*
 * Signed request for the following list at user/following, shaped like the fan-list request:
 * chainable paging setters, then build() runs generateSignature() and returns the same object.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 关注列表
 */
class GetFollowingListApi : BaseSignedApi() {

    private var page: Int? = null
    private var page_size: Int? = null

    override fun getApi(): String = "user/following"

    fun setPage(page: Int?) = apply { this.page = page }

    fun setPageSize(pageSize: Int?) = apply { this.page_size = pageSize }

    fun build(): GetFollowingListApi {
        generateSignature()
        return this
    }

    /**
     * One followed user, where every field but user_id is declared nullable.
     */
    data class Bean(
        val user_id: Int,
        val username: String?,
        val avatar: String?,
        val age: Int?,
        val height: Int?,
        val weight: Int?,
        val role: Int?,
        val is_mutual: Boolean?,
        val follow_time: String?
    )
}
