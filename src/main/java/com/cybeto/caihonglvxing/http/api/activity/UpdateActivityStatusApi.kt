/*
 * Builds the signed request that moves an activity to a target status, with an optional reason;
 * callers set id and status, then call build.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * desc：操作活动接口（调整活动状态）
 */
class UpdateActivityStatusApi: BaseSignedApi() {
    var id: Int? = null
    private var activity_status: Int? = null  // 要设置的目标状态：0-5
    var reason: String? = null  // 关闭或取消理由

    override fun getApi() = "activity/update_status"
    /**
     * id and reason are public vars, so they can also be assigned directly, bypassing these
     * setters.
     */
    fun setId(id: Int) = apply { this.id = id }
    fun setActivityStatus(activityStatus: Int) = apply { this.activity_status = activityStatus }
    fun setReason(reason: String?) = apply { this.reason = reason }

    fun build() = apply {
        generateSignature()
    }

    /**
     * These are activity statuses, distinct from registration ones: 5 means cancelled here but a
     * quit request in UpdateRegistrationStatusApi.
     */
    companion object {
        const val STATUS_NOT_STARTED = 0         // 未开始
        const val STATUS_REGISTERING = 1         // 报名中
        const val STATUS_PREPARING = 2           // 准备中
        const val STATUS_ONGOING = 3             // 进行中
        const val STATUS_ENDED = 4               // 已结束
        const val STATUS_CANCELLED = 5           // 已取消
    }
}
