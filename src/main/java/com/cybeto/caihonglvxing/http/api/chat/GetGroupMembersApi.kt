/*
 * Requests a group's member list; the group id and the optional paging values are set through
 * chained setters.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.hjq.http.config.IRequestApi

/** 群聊成员（page / page_size 可选） */
class GetGroupMembersApi : IRequestApi {
    private var id: String? = null
    private var page: Int? = null
    private var page_size: Int? = null
    override fun getApi(): String = "chat/group/members"
    fun setGroupId(id: String?) = apply { this.id = id }
    fun setPage(page: Int?) = apply { this.page = page }
    /**
     * The camelCase argument is stored in the snake_case field page_size.
     */
    fun setPageSize(pageSize: Int?) = apply { this.page_size = pageSize }
}
