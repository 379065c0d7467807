/*
 * Holds one activity's full detail record. Every field is nullable and defaults to null, so a
 * partly filled payload still builds an instance. The nested tag and registration types are also
 * Serializable, so the whole object graph can be serialized together. The helper methods only read
 * the status, activity_status and gathering-place fields, and turn them into Chinese display text,
 * yes/no checks and a single address string. Nothing here changes state.
 */
package com.cybeto.caihonglvxing.http.model

import java.io.Serializable

/**
 * 活动详情
 */
data class ActivityDetailBean(
    val id: Int? = null,
    val user_id: String? = null,
    val username: String? = null,
    val avatar: String? = null,
    val user_intro: String? = null,
    val temporary_id: String? = null,
    val title: String? = null,
    val intro: String? = null,
    val cover_url: String? = null,
    val participant_count: Int? = null,
    val min_participant_count: Int? = null,
    val status: Int? = null,  // 0=待审核,1=已通过,2=已拒绝,3=已关闭
    val activity_status: Int? = null,  // 0=未开始,1=报名中,2=筹备中,3=进行中,4=已结束,5=已取消
    val status_string: String? = null,
    val tags: List<TagBean>? = null,
    val has_expense: Boolean? = null,
    val expense: String? = null,
    val expense_desc: String? = null,
    val has_extra_expense: Boolean? = null,
    val extra_expense_desc: String? = null,
    val has_refund_policy: Boolean? = null,
    val refund_policy: String? = null,
    val requirements: String? = null,
    val important_notes: String? = null,
    val equipment_suggestions: String? = null,
    val responsibility_statement: String? = null,
    val activity_tips: String? = null,
    val schedules: List<ActivityScheduleBean>? = null,
    val details: List<ActivityDetailItemBean>? = null,
    val gathering_time: String? = null,
    val gathering_place_province: String? = null,
    val gathering_place_city: String? = null,
    val gathering_place_district: String? = null,
    val gathering_place_address: String? = null,
    val gathering_place_latitude: Double? = null,
    val gathering_place_longitude: Double? = null,
    val approved_count: Int? = null,
    val pending_count: Int? = null,
    val rejected_count: Int? = null,
    val rejection_reason: String? = null,
    val cancellation_reason: String? = null,
    val created_at: String? = null,
    val my_registration: MyRegistrationBean? = null
) : Serializable {

    // Element type of tags. Being Serializable keeps the parent bean serializable along with its
    // list.
    data class TagBean(
        val id: Int? = null,
        val name: String? = null
    ) : Serializable

    // Holds the current user's registration state for this activity, separate from the activity's
    // own review status.
    data class MyRegistrationBean(
        val status: Int? = null  // 0=待审核,1=已通过,2=已拒绝,3=已关闭
    ) : Serializable {
        /**
         * Named values for MyRegistrationBean.status, matching the codes noted beside that field.
         */
        companion object {
            const val STATUS_PENDING = 0
            const val STATUS_APPROVED = 1
            const val STATUS_REJECTED = 2
            const val STATUS_CLOSED = 3
        }
    }

    /**
     * 获取活动状态文本
     */
    fun getStatusText(): String {
        // A null status, or any code outside 0 to 3, falls through to "未知".
        return when (status) {
            0 -> "待审核"
            1 -> "已通过"
            2 -> "已拒绝"
            3 -> "已关闭"
            else -> "未知"
        }
    }

    /**
     * 获取活动阶段文本
     */
    fun getActivityStatusText(): String {
        // A null activity_status, or any code above 5, falls through to "未知".
        return when (activity_status) {
            0 -> "未开始"
            1 -> "报名中"
            2 -> "筹备中"
            3 -> "进行中"
            4 -> "已结束"
            5 -> "已取消"
            else -> "未知"
        }
    }

    /**
     * 是否有效（已通过且未取消）
     */
    fun isValid(): Boolean = status == 1 && activity_status != 5

    /**
     * 是否可以报名
     */
    fun canSignup(): Boolean = status == 1 && activity_status == 1

    /**
     * 获取完整集合地址
     */
    fun getFullGatheringAddress(): String {
        // Pieces are added in province, city, district, address order and joined with no
        // separator. Null or empty pieces are skipped.
        val parts = mutableListOf<String>()
        if (!gathering_place_province.isNullOrEmpty()) parts.add(gathering_place_province)
        // The city is left out when it equals the province. For example, province "北京市", city
        // "北京市" and district "朝阳区" give "北京市朝阳区".
        if (!gathering_place_city.isNullOrEmpty() && gathering_place_city != gathering_place_province) {
            parts.add(gathering_place_city)
        }
        if (!gathering_place_district.isNullOrEmpty()) parts.add(gathering_place_district)
        if (!gathering_place_address.isNullOrEmpty()) parts.add(gathering_place_address)
        // Returns an empty string when all four pieces are missing.
        return parts.joinToString("")
    }
}
