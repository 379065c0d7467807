/*
 * Requests group info by id, with the same field and chained setter as the detail request.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.hjq.http.config.IRequestApi

/** 群聊信息 */
class GetGroupInfoApi : IRequestApi {
    private var id: String? = null
    override fun getApi(): String = "chat/group/info"
    fun setGroupId(id: String?) = apply { this.id = id }
}
