/*
 * Builds a signed request that turns on do-not-disturb for one conversation. Set conversation_id,
 * then call build() to run generateSignature() and get back the same instance.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 设置会话免打扰API
 */
class MuteConversationApi : BaseSignedApi() {
    private var conversation_id: String? = null

    override fun getApi(): String = "chat/conversation/mute"

    fun setConversationId(conversationId: String?): MuteConversationApi {
        this.conversation_id = conversationId
        return this
    }

    fun build(): MuteConversationApi {
        generateSignature()
        return this
    }
}
