/*
 * Requests one conversation's messages page by page; with no setters called it asks for page 1
 * with a page size of 30.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.hjq.http.config.IRequestApi

/** 消息列表（page_size 以字符串传递） */
class GetMessagesApi : IRequestApi {
    private var conversation_id: String? = null
    private var page: Int = 1
    /**
     * Kept as a String, unlike page, so callers pass values such as "30".
     */
    private var page_size: String = "30"
    override fun getApi(): String = "chat/conversation/messages"
    fun setConversationId(conversationId: String?) = apply { this.conversation_id = conversationId }
    fun setPage(page: Int) = apply { this.page = page }
    fun setPageSize(pageSize: String) = apply { this.page_size = pageSize }
}
