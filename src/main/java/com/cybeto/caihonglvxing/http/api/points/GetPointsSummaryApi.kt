/*
 * Builds a signed summary request with no parameters: build() only calls generateSignature() and
 * returns this instance.
 */
package com.cybeto.caihonglvxing.http.api.points

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 积分概要
 */
class GetPointsSummaryApi : BaseSignedApi() {

    fun build(): GetPointsSummaryApi {

        // 生成签名
        generateSignature()
        return this
    }

    override fun getApi(): String = "points/summary"

    data class Bean(
        val points: Int?,
        val total_withdrawal_money: Double?,
    )

}
