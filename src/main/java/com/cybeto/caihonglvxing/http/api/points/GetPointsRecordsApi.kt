/*
 * Builds a signed, paged request for points records; setPage() chains into build(), which calls
 * generateSignature() once the page is set.
 */
package com.cybeto.caihonglvxing.http.api.points

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 积分明细
 */
class GetPointsRecordsApi : BaseSignedApi() {

    /**
     * Private, so setPage() is the only way to change it; defaults to 1.
     */
    private var page: Int = 1

    fun setPage(page: Int): GetPointsRecordsApi {
        this.page = page
        return this
    }

    fun build(): GetPointsRecordsApi {

        // 生成签名
        generateSignature()
        return this
    }

    override fun getApi(): String = "points/records"

    data class Bean(
        val id: Int?,
        val user_id: Int?,
        val created_at: String?,
        val target_id: Int?,
        val is_read: Boolean?,
        val type: Int?,
        val value: Int?,
    )

}
