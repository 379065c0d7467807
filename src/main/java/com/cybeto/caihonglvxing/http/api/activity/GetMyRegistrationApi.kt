/*
 * Requests the current user's registration for one activity and defines the Bean that holds it.
 * Bean's getStatusText turns the numeric status into a display label. Unlike the other request
 * classes here, this class implements IRequestApi directly rather than extending BaseSignedApi.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.hjq.http.config.IRequestApi

/**
 * desc：获取当前用户活动报名状态接口
 */
class GetMyRegistrationApi: IRequestApi {
    /** 活动ID */
    private var activity_id: Int? = null

    override fun getApi() = "activity/my_registration"

    /**
     * Null is accepted and leaves activity_id null, which is also its starting value.
     */
    fun setActivityId(activityId: Int?) = apply {
        this.activity_id = activityId
    }

    /** 我的报名状态 Bean */
    data class Bean(
        /** 报名记录ID */
        val id: String?,
        /** 报名状态（0=待审核, 1=已同意, 2=已拒绝, 3=已关闭, 4=已取消, 5=申请退团, 6=已退团） */
        val status: Int?,
        /** 报名理由 */
        val reason: String?,
        /** 拒绝理由 */
        val reject_reason: String?,
        /** 报名时间 */
        val created_at: String?
    ) {
        /** 状态文字 */
        fun getStatusText(): String = when (status) {
            // A null status matches no branch, so it falls to else and returns 未知, as does any
            // code outside 0–6, such as 7.
            STATUS_PENDING -> "等待审核"
            STATUS_APPROVED -> "已同意"
            STATUS_REJECTED -> "已拒绝"
            STATUS_CLOSED -> "已关闭"
            STATUS_CANCELLED -> "已取消"
            STATUS_QUIT_REQUEST -> "申请退团"
            STATUS_QUIT -> "已退团"
            else -> "未知"
        }

        /**
         * These codes match UpdateRegistrationStatusApi's STATUS_ values number for number.
         */
        companion object {
            /** 待审核 */
            const val STATUS_PENDING = 0
            /** 已同意 */
            const val STATUS_APPROVED = 1
            /** 已拒绝 */
            const val STATUS_REJECTED = 2
            /** 已关闭 */
            const val STATUS_CLOSED = 3
            /** 已取消 */
            const val STATUS_CANCELLED = 4
            /** 申请退团 */
            const val STATUS_QUIT_REQUEST = 5
            /** 已退团 */
            const val STATUS_QUIT = 6
        }
    }
}
