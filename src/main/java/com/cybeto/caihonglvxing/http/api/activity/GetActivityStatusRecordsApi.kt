/*
 * Signed request for the status records of one activity: setActivityId stores the id, and build
 * then calls generateSignature; Bean holds one record.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetActivityStatusRecordsApi : BaseSignedApi() {
    override fun getApi() = "activity/status_records"

    private var activity_id: Int? = null

    fun setActivityId(activityId: Int): GetActivityStatusRecordsApi {
        this.activity_id = activityId
        return this
    }

    /**
     * Call this last in the chain, since generateSignature runs only here, after the id has been
     * set.
     */
    fun build(): GetActivityStatusRecordsApi {
        this.generateSignature()
        return this
    }

    /**
     * 活动状态记录 Bean
     */
    data class Bean(
        val avatar: String?,        // 用户头像
        val username: String?,      // 用户名
        val user_id: String?,       // 用户ID
        val created_at: String?,    // 创建时间
        val activity_status: Int?,  // 活动状态
        val content: String?        // 内容
    )
}
