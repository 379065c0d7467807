/*
 * Builds a signed request to join a group: set group_id, then call build(), which runs
 * generateSignature() and returns this instance.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 加入群聊API
 */
class JoinGroupApi : BaseSignedApi() {
    private var group_id: String? = null

    override fun getApi(): String = "chat/group/join"

    fun setGroupId(groupId: String?): JoinGroupApi {
        this.group_id = groupId
        return this
    }

    fun build(): JoinGroupApi {
        generateSignature()
        return this
    }
}
