/*
 * Builds a signed, paged withdrawal ranking request whose setPage() chains into build().
 */
package com.cybeto.caihonglvxing.http.api.points

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 提现排行榜
 */
class GetWithdrawalRankingApi : BaseSignedApi() {

    var page: Int = 1

    fun setPage(page: Int): GetWithdrawalRankingApi {
        this.page = page
        return this
    }

    fun build(): GetWithdrawalRankingApi {
        generateSignature()
        return this
    }

    override fun getApi(): String = "points/withdrawal_ranking"

    /**
     * Every field is nullable with no default, so all four must be passed to the constructor.
     */
    data class Bean(
        val user_id: Int?,
        val avatar: String?,
        val username: String?,
        val money: Double?,
    )
}
