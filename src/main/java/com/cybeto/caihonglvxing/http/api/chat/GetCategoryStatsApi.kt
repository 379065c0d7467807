/*
 * Declares the request for the notification/category_stats endpoint and the all-nullable data
 * classes that hold its reply: categories, each with an unread count and its latest notification.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.hjq.http.config.IRequestApi

/**
 * 获取通知分类统计（未读+最后一条）
 */
class GetCategoryStatsApi:IRequestApi {
    override fun getApi(): String {
        return "notification/category_stats"
    }

    /**
     * A missing categories list arrives as null rather than empty, so callers must handle both
     * cases.
     */
    data class ResponseBean(
        val categories: List<Category>?
    )

    data class Category(
        val category: Int?,
        val category_name: String?,
        val unread_count: Int?,
        val last_notification: LastNotification?
    )

    /**
     * Both createdAt and created_at are declared, so either key has a field if the reply sends it.
     */
    data class LastNotification(
        val title: String?,
        val createdAt: String?,
        val sender_id: Int?,
        val read: Boolean?,
        val cover: String?,
        val icon: String?,
        val category: Int?,
        val is_deleted: Boolean?,
        val target_id: Int?,
        val content: String?,
        val updated_at: String?,
        val html_url: String?,
        val type: Int?,
        val comment_id: Int?,
        val anonymous: Int?,
        val user_id: Int?,
        val id: Int?,
        val created_at: String?
    )
}
