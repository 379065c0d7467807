/*
 * Signed request on the message delete endpoint: setMessageId stores a nullable id and build runs
 * generateSignature, both returning this for chaining.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 删除单条消息
 */
class DeleteMessageApi : BaseSignedApi() {

    override fun getApi(): String = "chat/message/delete"

    private var message_id: String? = null
    fun setMessageId(messageId: String?) = apply {
        message_id = messageId
    }

    fun build() = apply {
        generateSignature()
    }
}
