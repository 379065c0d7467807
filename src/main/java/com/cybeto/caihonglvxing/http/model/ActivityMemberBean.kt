package com.cybeto.caihonglvxing.http.model

import java.io.Serializable

/**
 * 活动成员信息。
 */
data class ActivityMemberBean(
    val id: String? = null,
    val user_id: String? = null,
    val username: String? = null,
    val avatar: String? = null,
    val is_leader: Boolean? = null,
    val joined_at: String? = null,
) : Serializable
