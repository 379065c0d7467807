/*
 * Builds a signed request that marks chosen messages of one conversation as read.
 * setConversationId and setMessageIds fill the two fields, then build() runs generateSignature()
 * and returns the same instance.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 标记消息已读API
 */
class MarkReadApi : BaseSignedApi() {
    private var conversation_id: String? = null
    private var message_ids: List<String>? = null

    override fun getApi(): String = "chat/message/mark_read"

    fun setConversationId(conversationId: String?): MarkReadApi {
        this.conversation_id = conversationId
        return this
    }

    fun setMessageIds(messageIds: List<String>?): MarkReadApi {
        this.message_ids = messageIds
        return this
    }

    fun build(): MarkReadApi {
        generateSignature()
        return this
    }
}
