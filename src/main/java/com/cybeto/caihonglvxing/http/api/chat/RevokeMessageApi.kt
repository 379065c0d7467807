/*
 * Builds a signed request that revokes one message: set message_id, then call build(), which runs
 * generateSignature() and returns this.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 撤回消息API
 */
class RevokeMessageApi : BaseSignedApi() {
    private var message_id: String? = null

    override fun getApi(): String = "chat/message/revoke"

    fun setMessageId(messageId: String?): RevokeMessageApi {
        this.message_id = messageId
        return this
    }

    fun build(): RevokeMessageApi {
        generateSignature()
        return this
    }
}
