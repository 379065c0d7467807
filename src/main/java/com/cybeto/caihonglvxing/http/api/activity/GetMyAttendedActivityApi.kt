/*
 * Paged request for the user's participated activities, starting at page 1 with 20 items per page;
 * both setters return this so calls can be chained.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetMyAttendedActivityApi : BaseSignedApi() {
    override fun getApi(): String {
        return "activity/my_participated_activities"
    }
    private var page:Int=1
    private var page_size:Int=20


    fun setPage(page:Int):GetMyAttendedActivityApi{
        this.page=page
        return this
    }

    fun setPageSize(pageSize:Int):GetMyAttendedActivityApi{
        this.page_size=pageSize
        return this
    }


}
