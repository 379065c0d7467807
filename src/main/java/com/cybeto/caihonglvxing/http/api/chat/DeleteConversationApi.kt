/*
 * Request on the conversation delete endpoint, built on IRequestApi directly, so it has no build
 * or signing step; setConversationId returns this.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.hjq.http.config.IRequestApi

class DeleteConversationApi  : IRequestApi{
    override fun getApi(): String {
        return "chat/conversation/delete"
    }
    private var conversation_id: String? = null

    fun setConversationId(conversation_id: String?) = apply {
        this.conversation_id = conversation_id
    }

}
