/*
 * Builds a signed request that invites a list of users to a group. Set group_id and user_ids
 * through the chained setters, then call build(), which runs the base class's generateSignature()
 * and returns the same instance.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 邀请群成员API
 */
class InviteGroupMembersApi : BaseSignedApi() {
    private var group_id: String? = null
    private var user_ids: List<String>? = null

    override fun getApi(): String = "chat/group/invite"

    fun setGroupId(groupId: String?): InviteGroupMembersApi {
        this.group_id = groupId
        return this
    }

    fun setUserIds(userIds: List<String>?): InviteGroupMembersApi {
        this.user_ids = userIds
        return this
    }

    /**
     * Returns this rather than a copy, so the object that was set up is the one that gets sent.
     */
    fun build(): InviteGroupMembersApi {
        generateSignature()
        return this
    }
}
