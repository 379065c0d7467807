/*
 * Signed request on the conversation clear-messages endpoint: setConversationId stores a nullable
 * id and build runs generateSignature, both returning the same instance for chaining.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 清空会话所有消息
 */
class ClearMessagesApi : BaseSignedApi() {

    override fun getApi(): String = "chat/conversation/clear_messages"

    private var conversation_id:String?=null
    fun setConversationId(conversationId:String?) = apply {
        conversation_id = conversationId
    }

    fun build() = apply {
        generateSignature()
    }
}
