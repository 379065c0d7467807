/*
 * Requests one message's content by its id, set through setMessageId; the id stays null until set.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.hjq.http.config.IRequestApi

/** 单条消息详情（根据消息id查询内容） */
class GetMessageDetailApi : IRequestApi {
    private var message_id: String? = null
    override fun getApi(): String = "chat/message/detail"
    fun setMessageId(messageId: String?) = apply { this.message_id = messageId }
}
