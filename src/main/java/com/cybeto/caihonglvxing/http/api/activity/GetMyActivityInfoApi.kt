/*
 * Unsigned request for the user's activity summary, built directly on IRequestApi; Bean holds two
 * counts and an optional latest activity described by ActivityBean.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.hjq.http.config.IRequestApi

/**
 * 获取我的活动信息
 */
class GetMyActivityInfoApi : IRequestApi {
    override fun getApi() = "activity/my_activity_info"

    data class Bean(
        val participated_count: Int,        // 参与次数
        val published_count: Int,           // 发布活动次数
        val latest_activity: ActivityBean?  // 最近活动（可为空）
    )

    data class ActivityBean(
        val id: Int?,
        val title: String?,
        val status: Int?,
        val activity_status: Int?
    )
}
