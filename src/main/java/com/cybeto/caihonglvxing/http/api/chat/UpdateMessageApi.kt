/*
 * Builds a signed request that updates one chat message, carrying its ID and a destroyed value.
 * build() runs generateSignature() and returns the instance.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 更新消息API
 */
class UpdateMessageApi : BaseSignedApi() {
    private var id: String? = null
    private var destroyed: Int? = null

    override fun getApi(): String = "chat/message/update"

    /**
     * 设置消息ID
     */
    fun setMessageId(messageId: String?): UpdateMessageApi {
        // The message ID goes into the field named id, not message_id.
        this.id = messageId
        return this
    }

    /**
     * 设置是否销毁消息
     */
    fun setDestroyed(value: Int?): UpdateMessageApi {
        // Stored as a nullable Int exactly as given. This setter does no range check.
        this.destroyed = value
        return this
    }

    /**
     * 构建请求参数（包含签名）
     */
    fun build(): UpdateMessageApi {
        generateSignature()
        return this
    }
}
