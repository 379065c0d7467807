/*
 * Holds one serializable application record for an activity, with every field nullable and
 * defaulting to null; the integer status is matched against the seven companion constants by the
 * label and predicate methods.
 */
package com.cybeto.caihonglvxing.http.model

import java.io.Serializable

/**
 * 活动申请记录
 */
data class ActivityApplyBean(
    val id: String? = null,
    val activity_id: String? = null,
    val user_id: String? = null,
    val username: String? = null,
    val avatar: String? = null,
    val reason: String? = null,
    val status: Int? = null,
    val reject_reason: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null
) : Serializable {
    companion object {
        const val STATUS_PENDING = 0       // 待审核
        const val STATUS_APPROVED = 1      // 同意
        const val STATUS_REJECTED = 2      // 拒绝
        const val STATUS_CLOSED = 3        // 已关闭
        const val STATUS_CANCELLED = 4     // 已取消
        const val STATUS_QUIT_REQUEST = 5  // 申请退团
        const val STATUS_QUIT = 6          // 已退团
    }

    /**
     * A null status, or any value outside 0 to 6, falls to the else branch and shows "未知".
     */
    fun getStatusText(): String = when (status) {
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
     * A null status makes all three checks false; the other four states have no predicate here.
     */
    fun isPending(): Boolean = status == STATUS_PENDING
    fun isApproved(): Boolean = status == STATUS_APPROVED
    fun isRejected(): Boolean = status == STATUS_REJECTED
}
