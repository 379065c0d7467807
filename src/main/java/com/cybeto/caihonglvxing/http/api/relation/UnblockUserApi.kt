/*
 * Builds a signed request to relation/unblock for one target user.
 */
package com.cybeto.caihonglvxing.http.api.relation

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 取消拉黑用户
 */
class UnblockUserApi : BaseSignedApi() {
    private var target_id: String? = null

    override fun getApi(): String = "relation/unblock"

    fun setTargetId(targetId: String): UnblockUserApi {
        this.target_id = targetId
        return this
    }

    /**
     * Runs the inherited generateSignature, then returns the same instance so the call can end a
     * setter chain.
     */
    fun build(): UnblockUserApi {
        generateSignature()
        return this
    }
}
