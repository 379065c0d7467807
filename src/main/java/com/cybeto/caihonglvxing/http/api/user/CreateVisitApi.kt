/*
 * Builds a signed request to visit/create that names one user.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 创建浏览记录
 */
class CreateVisitApi : BaseSignedApi() {
    private var user_id: String? = null

    override fun getApi(): String = "visit/create"

    fun setUserId(userId: String): CreateVisitApi {
        this.user_id = userId
        return this
    }

    /**
     * Runs the inherited generateSignature, then returns the same instance so the call can end a
     * setter chain.
     */
    fun build(): CreateVisitApi {
        generateSignature()
        return this
    }
}
