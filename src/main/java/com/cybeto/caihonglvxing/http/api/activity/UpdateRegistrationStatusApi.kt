/*
 * Builds the signed request that changes one registration's status for an activity, such as
 * approving or rejecting an applicant, and signs it in build.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * desc：修改报名状态接口
 */
class UpdateRegistrationStatusApi: BaseSignedApi() {
    /** 报名记录ID */
    private var id: String? = null

    /** 活动ID */
    private var activity_id: Int? = null

    /** 要设置的目标状态 */
    private var status: Int? = null

    /** 拒绝理由 */
    private var reason: String? = null

    override fun getApi() = "activity/update_registration_status"
    fun setId(id: String?) = apply { this.id = id }
    fun setActivityId(activityId: Int?) = apply { this.activity_id = activityId }
    fun setStatus(status: Int?) = apply { this.status = status }
    fun setReason(reason: String?) = apply { this.reason = reason }

    /**
     * Writes the same id field as setId, so whichever of the two runs last wins.
     */
    fun setRegistrationId(registrationId: String?) = apply {
        this.id = registrationId
    }
    /**
     * Shares reason with setReason: setReason("a").setRejectReason("b") leaves reason as "b".
     */
    fun setRejectReason(reason: String?) = apply {
        this.reason = reason
    }

    fun build() = apply {
        generateSignature()
    }

    /**
     * These are the same codes as GetMyRegistrationApi.Bean, so a Bean status can be passed to
     * setStatus unchanged.
     */
    companion object {
        const val STATUS_PENDING = 0           // 待审核
        const val STATUS_APPROVED = 1          // 已同意
        const val STATUS_REJECTED = 2          // 已拒绝
        const val STATUS_CLOSED = 3            // 已关闭
        const val STATUS_CANCELLED = 4         // 已取消
        const val STATUS_QUIT_REQUEST = 5      // 申请退团
        const val STATUS_QUIT = 6              // 已退团
    }
}
