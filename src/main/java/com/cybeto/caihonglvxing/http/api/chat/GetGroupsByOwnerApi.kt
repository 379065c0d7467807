/*
 * Requests the groups owned by one user, whose id setUserId stores in user_id.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.hjq.http.config.IRequestApi

/** 按群主查询群聊列表 */
class GetGroupsByOwnerApi : IRequestApi {
    private var user_id: String? = null
    override fun getApi(): String = "chat/groups/by-owner"
    fun setUserId(userId: String?) = apply { this.user_id = userId }
}
