/*
 * Signed request for the registrations of one activity. setActivityId stores the id and returns
 * this for chaining, then build runs generateSignature inherited from BaseSignedApi. Bean holds
 * one registration record.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetActivityRegistrationsApi : BaseSignedApi() {
    override fun getApi(): String {
        return "activity/registrations"
    }
    private var activity_id:Int?=null


    fun setActivityId(activityId: Int): GetActivityRegistrationsApi {
        this.activity_id = activityId
        return this
    }


    fun build(): GetActivityRegistrationsApi {
        this.generateSignature()
        return this
    }

    // 报名状态：对应 status 字段
    // 0 待审核 / 1 已通过 / 2 已拒绝 / 3 已关闭
    data class Bean(
        val id: String?,
        val user_id: String?,
        val username: String?,
        val avatar: String?,
        val created_at: String?,
        val status: Int?,
        val reason: String?
    ) {
        /**
         * Compare Bean.status with these constants; because status is Int?, a check like status ==
         * STATUS_APPROVED is simply false when status is null.
         */
        companion object {
            const val STATUS_PENDING = 0
            const val STATUS_APPROVED = 1
            const val STATUS_REJECTED = 2
            const val STATUS_CLOSED = 3
        }
    }
}
