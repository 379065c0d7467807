/*
 * Signed request for the fan list at user/fans: chainable paging setters, then build() runs
 * generateSignature() and returns this; Bean holds one fan.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 粉丝列表
 */
class GetFansListApi : BaseSignedApi() {

    /**
     * Both stay null until a setter is called, and passing null to a setter clears the value
     * again.
     */
    private var page: Int? = null
    private var page_size: Int? = null

    override fun getApi(): String = "user/fans"

    fun setPage(page: Int?) = apply { this.page = page }

    fun setPageSize(pageSize: Int?) = apply { this.page_size = pageSize }

    fun build(): GetFansListApi {
        generateSignature()
        return this
    }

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
