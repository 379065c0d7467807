/*
 * Builds a signed request that turns off do-not-disturb for one conversation. Set conversation_id,
 * then call build() to run generateSignature() and get back the same instance.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 取消会话免打扰API
 */
class UnmuteConversationApi : BaseSignedApi() {
    private var conversation_id: String? = null

    override fun getApi(): String = "chat/conversation/unmute"

    fun setConversationId(conversationId: String?): UnmuteConversationApi {
        this.conversation_id = conversationId
        return this
    }

    fun build(): UnmuteConversationApi {
        generateSignature()
        return this
    }
}
