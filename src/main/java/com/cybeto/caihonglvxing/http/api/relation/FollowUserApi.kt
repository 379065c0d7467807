/*
 * Builds a signed request to relation/follow for one target user.
 */
package com.cybeto.caihonglvxing.http.api.relation

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 关注用户
 */
class FollowUserApi : BaseSignedApi() {
    private var target_id: String? = null

    override fun getApi(): String = "relation/follow"

    fun setTargetId(targetId: String): FollowUserApi {
        this.target_id = targetId
        return this
    }

    /**
     * Runs the inherited generateSignature, then returns the same instance so the call can end a
     * setter chain.
     */
    fun build(): FollowUserApi {
        generateSignature()
        return this
    }
}
