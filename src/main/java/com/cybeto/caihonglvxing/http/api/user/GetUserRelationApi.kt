/*
 * Builds a signed request for one of three relation lists of the current user, chosen by a type
 * code, with page values set through chained setters. Callers set type, page and size, then call
 * build, which signs and returns the same object; Bean holds one user entry of the reply.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取用户关系列表
 */
class GetUserRelationApi : BaseSignedApi() {
    companion object {
        const val TYPE_FOLLOWERS = 1  // 关注我的（粉丝）
        const val TYPE_FOLLOWING = 2  // 我关注的
        const val TYPE_MUTUAL = 3     // 相互关注
    }

    /**
     * Starts as TYPE_FOLLOWERS; setType stores any Int without checking it.
     */
    private var type: Int = 1
    private var page: Int = 1
    private var page_size: Int = 20

    override fun getApi(): String {
        // Any code other than 1, 2 or 3, such as 0 or 4, falls back to the followers path, the
        // same as type 1.
        return when (type) {
            TYPE_FOLLOWERS -> "relation/my/followers"
            TYPE_FOLLOWING -> "relation/my/following"
            TYPE_MUTUAL -> "relation/my/mutual"
            else -> "relation/my/followers"
        }
    }

    fun setType(type: Int): GetUserRelationApi {
        this.type = type
        return this
    }

    fun setPage(page: Int): GetUserRelationApi {
        this.page = page
        return this
    }

    fun setPageSize(pageSize: Int): GetUserRelationApi {
        this.page_size = pageSize
        return this
    }

    /**
     * Signing happens only here, so build is the last call in the chain, after every setter.
     */
    fun build(): GetUserRelationApi {
        // 生成签名
        generateSignature()
        return this
    }

    /**
     * 数据实体类
     */
    data class Bean(
        val user_id: Int?,
        val system_role: Int?,
        val username: String?,
        val avatar: String?,
        val is_mutual: Boolean?,
        val following: Boolean?,
        val followed: Boolean?,
        val created_at: String?,
        val birthday: String?,
        val role: String?,
        val height: Int?,
        val weight: Int?
    )
}
