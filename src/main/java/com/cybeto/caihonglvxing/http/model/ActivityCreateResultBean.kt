package com.cybeto.caihonglvxing.http.model

/**
 * 创建 / 修改活动的结果
 */
data class ActivityCreateResultBean(
    /** 是否成功 */
    val success: Boolean? = null
)
