/*
 * Builds a signed request to leave a group: set group_id, then call build(), which runs
 * generateSignature() and returns this instance.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 退出群聊API
 */
class LeaveGroupApi : BaseSignedApi() {
    private var group_id: String? = null

    override fun getApi(): String = "chat/group/leave"

    fun setGroupId(groupId: String?): LeaveGroupApi {
        this.group_id = groupId
        return this
    }

    fun build(): LeaveGroupApi {
        generateSignature()
        return this
    }
}
