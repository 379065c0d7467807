/*
 * Builds a signed request that marks every message in one conversation as read. setConversationId
 * fills conversation_id, then build() runs generateSignature() and returns the instance.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 标记会话所有消息为已读API
 */
class MarkAllReadApi : BaseSignedApi() {
    private var conversation_id: String? = null

    override fun getApi(): String = "chat/conversation/mark_all_read"

    fun setConversationId(conversationId: String?): MarkAllReadApi {
        this.conversation_id = conversationId
        return this
    }

    fun build(): MarkAllReadApi {
        generateSignature()
        return this
    }
}
