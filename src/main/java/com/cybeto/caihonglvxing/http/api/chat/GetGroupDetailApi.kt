/*
 * Requests a group's details; setGroupId stores the id, which stays null until set.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.hjq.http.config.IRequestApi

/** 群聊详情 */
class GetGroupDetailApi : IRequestApi {
    private var id: String? = null
    override fun getApi(): String = "chat/group/detail"
    fun setGroupId(id: String?) = apply { this.id = id }
}
