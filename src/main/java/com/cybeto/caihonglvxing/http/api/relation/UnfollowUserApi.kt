/*
 * Builds a signed request to relation/unfollow for one target user.
 */
package com.cybeto.caihonglvxing.http.api.relation

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 取消关注用户
 */
class UnfollowUserApi : BaseSignedApi() {
    private var target_id: String? = null

    override fun getApi(): String = "relation/unfollow"

    fun setTargetId(targetId: String): UnfollowUserApi {
        this.target_id = targetId
        return this
    }

    /**
     * Runs the inherited generateSignature, then returns the same instance so the call can end a
     * setter chain.
     */
    fun build(): UnfollowUserApi {
        generateSignature()
        return this
    }
}
