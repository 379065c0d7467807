/*
 * Signed, paged request for the user's activities: setPage replaces the default page 1, and build
 * then calls generateSignature; Bean is one list item.
 */
package com.cybeto.caihonglvxing.http.api.activity

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetMyActivitiesApi : BaseSignedApi() {
    override fun getApi(): String {
        return "activity/my_activities"
    }
    private var page:Int=1


    fun setPage(page:Int):GetMyActivitiesApi{
        this.page=page
        return this
    }


    fun build():GetMyActivitiesApi{
        this.generateSignature()
        return this
    }

    data class Bean(
        val id:Int,
        val title:String?,
        val cover_url:String?,
    )
}
