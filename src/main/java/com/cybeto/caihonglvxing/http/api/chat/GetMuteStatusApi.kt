/*
 * Queries a conversation's mute status; the conversation id set through the chained setter stays
 * null until given.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.hjq.http.config.IRequestApi

/** 会话免打扰状态 */
class GetMuteStatusApi : IRequestApi {
    private var conversation_id: String? = null
    override fun getApi(): String = "chat/conversation/mute_status"
    fun setConversationId(conversationId: String?) = apply { this.conversation_id = conversationId }
}
