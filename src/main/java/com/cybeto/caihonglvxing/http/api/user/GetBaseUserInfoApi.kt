/*
 * Describes a request for the "base/userinfo" endpoint, handed to the EasyHttp client through
 * IRequestApi, and holds two nested types for its reply. getApi supplies the path the client
 * calls, while UserBean gathers one user's profile, counters, location and linked-account fields
 * as read-only values.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.hjq.http.config.IRequestApi

class GetBaseUserInfoApi : IRequestApi {
    override fun getApi(): String {
        // A relative path with no leading slash; the host is not part of this string.
        return "base/userinfo"
    }

    /**
     * Has no members or constructor parameters, so it carries no data.
     */
    class Bean

    /**
     * Property names keep snake_case as written, so any mapping by name must use those exact keys.
     * Only alias, birthday, qq_open_id, wx_union_id, apple_token and wx_open_id accept null; every
     * other field is non-null.
     */
    data class UserBean(
        val is_banned: Boolean,
        val push_sound_id: Int,
        val ip_address: String,
        val role: Int,
        val relation_status: Int,
        val last_login: String,
        val email: String,
        val alias: String?,
        val created_at: String,
        val username: String,
        val phone: String,
        val credit_score: Int,
        val is_verified: Boolean,
        val birthday: String?,
        val ip_location: String,
        val qq_open_id: String?,
        val updated_at: String,
        val is_active: Boolean,
        val habitat_province: String,
        val habitat_city: String,
        val system_role: Int,
        val wx_union_id: String?,
        val bubble_id: Int,
        val weight: Int,
        val longitude: Double,
        val id: Int,
        val intention: List<Int>,
        val is_superuser: Boolean,
        val apple_token: String?,
        val latitude: Double,
        val wx_open_id: String?,
        val gender: Int,
        val prestige: Int,
        val fans_count: Int,
        val avatar: String,
        val height: Int,
        val intro: String,
        val is_deleted: Boolean,
        val following_count: Int,
        val mutual_count: Int,
        val posts_count: Int,
        val visitors_count: Int,
        val points: Int
    )
}
