package com.cybeto.caihonglvxing.http.model

/**
 * 禁言状态
 * */

data class MuteStatusBean(
    /** 是否被禁言 */
    val is_muted: Boolean?,

    )
