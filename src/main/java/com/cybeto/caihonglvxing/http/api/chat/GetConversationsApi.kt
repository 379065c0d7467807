/*
 * Builds the EasyHttp request for the conversation list: getApi gives the relative path, optional
 * paging is set through chained setters, and each entry of the reply maps onto Bean.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.hjq.http.config.IRequestApi

/** 会话列表 */
class GetConversationsApi : IRequestApi {
    /**
     * Both paging fields stay null until set, and their snake_case names match the interface's
     * parameter names.
     */
    private var page: Int? = null
    private var page_size: Int? = null

    override fun getApi(): String = "chat/conversations"

    /**
     * Each setter returns this through apply, so calls can be chained.
     */
    fun setPage(page: Int?)     = apply { this.page = page }
    fun setPageSize(page_size: Int?) = apply { this.page_size = page_size }

    /**
     * One conversation row; firstTag is null when tags is null or empty.
     */
    data class Bean(
        val id: Int?,
        val status: Int?,
        val last_message_id: String?,
        val from_user_id: String?,
        val to_user_id: String?,
        val chat_type: Int?,
        val group_id: String?,
        val group_name: String?,
        /** 会话标签（字符串数组，字段名跟随接口为snake_case） */
        var tags: List<String>?,
        val last_message_update_at: String?,
        val updated_at: String?,
        val unread_count: Int?,
        val is_muted: Boolean?,
        val username: String?,
        val avatar: String?,
        /** 系统用户角色 */
        val system_role: Int?,
        val last_message: String?,
        val isMutual: Boolean?,
        val followed: Boolean?,
        val following: Boolean?,
    ) {
        /** 取会话的第一个标签 */
        val firstTag: String?
            get() = tags?.firstOrNull()
    }
}
