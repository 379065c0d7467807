/*
 * Builds the signed request that registers the user for an activity, with an optional reason; set
 * the fields first, then call build.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * desc：报名活动接口
 */
class SignupActivityApi: BaseSignedApi() {
    /** 活动ID */
    private var activity_id: Int? = null

    /** 报名理由 */
    private var reason: String? = null

    override fun getApi() = "activity/register"

    fun setActivityId(activityId: Int?) = apply {
        this.activity_id = activityId
    }

    fun setReason(reason: String?) = apply {
        this.reason = reason
    }

    /**
     * Signs once, at the moment it is called; setters called later do not run generateSignature
     * again.
     */
    fun build() = apply {
        generateSignature()
    }
}
