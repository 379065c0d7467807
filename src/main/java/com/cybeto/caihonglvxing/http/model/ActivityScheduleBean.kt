package com.cybeto.caihonglvxing.http.model

import java.io.Serializable

/**
 * 活动日程项。
 */
data class ActivityScheduleBean(
    val id: String? = null,
    val title: String? = null,
    val content: String? = null,
    val day: Int? = null,
    val sort_order: Int? = null,
) : Serializable
