/*
 * Unsigned request for the follow relation with one user; Bean holds the mutual and following
 * flags.
 */
package com.cybeto.caihonglvxing.http.api.relation

import com.hjq.http.config.IRequestApi

/**
 * 查询关注关系状态
 */
class GetRelationStatusApi : IRequestApi {
    private var userId: String = ""

    /**
     * The id goes straight into the path, so setUserId("u1") gives relation/status/u1.
     */
    override fun getApi(): String = "relation/status/$userId"

    fun setUserId(userId: String): GetRelationStatusApi {
        this.userId = userId
        return this
    }

    /**
     * 关注关系状态
     * @param is_mutual 是否互相关注
     * @param is_following 是否关注
     */
    data class Bean(
        val is_mutual: Boolean,
        val is_following: Boolean
    )
}
