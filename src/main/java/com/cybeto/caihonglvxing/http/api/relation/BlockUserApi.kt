/*
 * Builds a signed request to relation/block for one target user.
 */
package com.cybeto.caihonglvxing.http.api.relation

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 拉黑用户
 */
class BlockUserApi : BaseSignedApi() {
    private var target_id: String? = null

    override fun getApi(): String = "relation/block"

    fun setTargetId(targetId: String): BlockUserApi {
        this.target_id = targetId
        return this
    }

    /**
     * Runs the inherited generateSignature, then returns the same instance so the call can end a
     * setter chain.
     */
    fun build(): BlockUserApi {
        generateSignature()
        return this
    }
}
