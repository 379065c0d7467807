/*
 * Builds a signed request that changes a nickname within one group. Set group_id and
 * group_nickname through the chained setters, then call build(), which runs generateSignature()
 * and returns this same instance.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 修改群昵称API
 */
class UpdateGroupNicknameApi : BaseSignedApi() {
    private var group_id: String? = null
    private var group_nickname: String? = null

    override fun getApi(): String = "chat/group/update_nickname"

    fun setGroupId(groupId: String?): UpdateGroupNicknameApi {
        this.group_id = groupId
        return this
    }

    fun setGroupNickname(nickname: String?): UpdateGroupNicknameApi {
        this.group_nickname = nickname
        return this
    }

    fun build(): UpdateGroupNicknameApi {
        generateSignature()
        return this
    }
}
