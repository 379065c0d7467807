/*
 * Describes a request for one page of the notification list, optionally filtered by category, sent
 * to the notification/ endpoint, plus the Bean shape of one entry in the reply. It implements
 * IRequestApi directly, so unlike the signed chat requests it has no build() step.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.hjq.http.config.IRequestApi

/**
 * 获取通知列表API
 */
class GetNotificationListApi : IRequestApi {

    /**
     * Each filter stays null until its setter is called.
     */
    private var page: Int? = null
    private var page_size: Int? = null
    private var category: String? = null

    override fun getApi(): String = "notification/"

    fun setPage(page: Int?): GetNotificationListApi {
        this.page = page
        return this
    }

    fun setPageSize(page_size: Int?): GetNotificationListApi {
        this.page_size = page_size
        return this
    }

    fun setCategory(category: String?): GetNotificationListApi {
        this.category = category
        return this
    }

    /**
     * Every property is nullable, so a reply entry that lacks a key still maps. Only id is a var.
     */
    data class Bean(
        var id: Int?,
        val notification_id: String?,
        val sender_id: String?,
        val sender_name: String?,
        val sender_avatar: String?,
        val content: String?,
        val created_at: String?,
        val read: Boolean?, // 是否已读
        val type: Int?,
        val target_id: String?,
        val anonymous: Boolean?,
        val isMutual: Boolean?,
        val isFollowed: Boolean?,
        val isFollowing: Boolean?
    )
}
