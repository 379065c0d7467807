/*
 * Builds a signed request to points/withdrawal_records for one page of records. Bean holds each
 * record's creation time, money, value, status and reason. setPage chains into build, which calls
 * generateSignature.
 */
package com.cybeto.caihonglvxing.http.api.points

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

//取现记录
class GetWithdrawalRecordsApi : BaseSignedApi() {

    override fun getApi(): String {
        return "points/withdrawal_records"
    }

    /**
     * Page 1 is requested unless setPage changes it.
     */
    private var page: Int = 1

    fun setPage(page: Int):GetWithdrawalRecordsApi{
        this.page = page
        return this
    }
    fun build(): GetWithdrawalRecordsApi {
        generateSignature()
        return this
    }

    data class Bean(
        val created_at: String?,
        val money: Double?,
        val value: Int?,
        val status:Int?,
        val reason: String?
    )
}
