/*
 * Describes one group member as a Serializable value with display-name and role helpers.
 */
package com.cybeto.caihonglvxing.http.model

import java.io.Serializable

data class GroupMemberBean(
    val user_id: String?,
    val username: String?,
    val avatar: String?,
    val group_nickname: String?,
    val role: Int?   // 0=member, 1=admin, 2=owner
) : Serializable {
    /**
     * An empty or null nickname falls back to username, and a null username yields "". For
     * example, nickname "" with username "tom" gives "tom".
     */
    val displayName: String get() = group_nickname?.takeIf { it.isNotEmpty() } ?: username ?: ""
    val isAdmin: Boolean get() = role == 1
    val isOwner: Boolean get() = role == 2
}
