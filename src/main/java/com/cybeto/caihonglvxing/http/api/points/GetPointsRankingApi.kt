/*
 * Builds a signed, paged ranking request: page starts at 1 and can be set directly or through the
 * chaining setPage(), and build() then calls generateSignature().
 */
package com.cybeto.caihonglvxing.http.api.points

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 积分排行榜
 */
class GetPointsRankingApi : BaseSignedApi() {

    var page: Int = 1

    fun setPage(page: Int): GetPointsRankingApi {
        this.page = page
        return this
    }

    fun build(): GetPointsRankingApi {
        generateSignature()
        return this
    }

    override fun getApi(): String = "points/points_ranking"

    data class Bean(
        val user_id: Int?,
        val avatar: String?,
        val username: String?,
        val points: Int?,
    )
}
