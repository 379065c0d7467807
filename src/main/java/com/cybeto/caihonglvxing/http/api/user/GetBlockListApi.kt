/*
 * Signed request for the block list at relation/my/blocklist: chainable paging setters, then
 * build() runs generateSignature(); Bean holds one blocked user's fields.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 黑名单列表
 */
class GetBlockListApi : BaseSignedApi() {

    /**
     * Starts at page 1 with 20 per page unless the setters change it.
     */
    private var page: Int = 1
    private var page_size: Int = 20

    override fun getApi(): String = "relation/my/blocklist"

    fun setPage(page: Int) = apply { this.page = page }

    fun setPageSize(pageSize: Int) = apply { this.page_size = pageSize }

    fun build(): GetBlockListApi {
        generateSignature()
        return this
    }

    data class Bean(
        val user_id: Int?,
        val username: String?,
        val avatar: String?,
        val created_at: String?
    )
}
