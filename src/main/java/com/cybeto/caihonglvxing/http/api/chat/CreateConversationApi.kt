/*
 * Signed request on the conversation create endpoint: setToUserId stores a nullable target id and
 * build runs generateSignature, both returning this.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 创建单聊会话
 */
class CreateConversationApi : BaseSignedApi() {

    override fun getApi(): String = "chat/conversation/create"

    private var to_user_id: String? = null
    fun setToUserId(toUserId: String?) = apply {
        to_user_id = toUserId
    }

    fun build()  = apply {
        generateSignature()
    }
}
