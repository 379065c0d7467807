/*
 * Signed request for the mutual-follow list at user/mutual_followers, built the same way:
 * chainable nullable paging setters, then build() runs generateSignature() and returns this.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 互相关注列表
 */
class GetMutualFollowersApi : BaseSignedApi() {

    private var page: Int? = null
    private var page_size: Int? = null

    override fun getApi(): String = "user/mutual_followers"

    fun setPage(page: Int?) = apply { this.page = page }

    fun setPageSize(pageSize: Int?) = apply { this.page_size = pageSize }

    fun build(): GetMutualFollowersApi {
        generateSignature()
        return this
    }

    /**
     * Matches the following list's Bean except that it has no is_mutual field.
     */
    data class Bean(
        val user_id: Int,
        val username: String?,
        val avatar: String?,
        val age: Int?,
        val height: Int?,
        val weight: Int?,
        val role: Int?,
        val follow_time: String?
    )
}
