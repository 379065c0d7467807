/*
 * Describes a group chat with every field nullable, including its member list and tags. The role
 * field drives isAdminOrOwner, where a null role counts as 0, so only roles of 1 or above return
 * true.
 */
package com.cybeto.caihonglvxing.http.model

/**
 * 群聊 Content
 */

data class GroupBean(
    val id: String?,
    val conversation_id: String?,
    val avatar: String?,
    val name: String?,
    val group_nickname: String?,
    val cover: String?,
    val announcement: String?,
    val member_count: Int?,
    val role: Int?,           // 0=member, 1=admin, 2=owner
    val is_public: Boolean?,  // true=所有人可加入
    val is_joined: Boolean?,  // 当前用户是否已加入
    val is_muted: Boolean?,
    val members: List<GroupMemberBean>?,
    val tags : List<String>?
) {
    // 是否管理员或群主（有管理权限）
    fun isAdminOrOwner(): Boolean = (role ?: 0) >= 1
    // 第一个标签
    val firstTag: String? get() = tags?.firstOrNull()

    /**
     * Role codes for the role field. ROLE_ADMIN and ROLE_OWNER both pass isAdminOrOwner because it
     * compares with >= 1.
     */
    companion object {
        const val ROLE_MEMBER = 0
        const val ROLE_ADMIN = 1
        const val ROLE_OWNER = 2
    }
}
