/*
 * Builds the "activity/detail" request, which carries a single activity_id that a chaining setter
 * fills and that stays null if never set.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.hjq.http.config.IRequestApi

class GetActivityDetailApi : IRequestApi {

    private var activity_id: Int? = null

    override fun getApi(): String {
        return "activity/detail"
    }

    fun setActivityId(activityId: Int?): GetActivityDetailApi {
        this.activity_id = activityId
        return this
    }
}
