package com.cybeto.caihonglvxing.http.model

import java.io.Serializable

/**
 * 活动信息
 */
data class ActivityBean(
    /** 活动ID */
    var activityId: String? = null,
    /** 活动标题 */
    var title: String? = null,
    /** 活动封面图片 */
    var coverUrl: String? = null,
    /** 开始时间 */
    var startTime: String? = null,
    /** 结束时间 */
    var endTime: String? = null,
    /** 活动地点名称 */
    var locationName: String? = null,
    /** 活动地点详细地址 */
    var locationAddress: String? = null,
    /** 地点经度 */
    var longitude: Double = 0.0,
    /** 地点纬度 */
    var latitude: Double = 0.0,
    /** 活动描述 */
    var description: String? = null,
    /** 最大参与人数 */
    var maxParticipants: Int = 0,
    /** 当前参与人数 */
    var currentParticipants: Int = 0,
    /** 创建者用户ID */
    var createUserId: String? = null,
    /** 创建者用户名 */
    var createUserName: String? = null,
    /** 创建者头像 */
    var createUserAvatar: String? = null,
    /** 活动状态 */
    var status: Int = 0,
    /** 创建时间 */
    var createAt: String? = null
) : Serializable {
}
