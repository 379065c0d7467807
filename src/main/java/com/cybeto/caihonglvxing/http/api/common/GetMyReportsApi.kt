/*
 * Selects a page for the report/my_reports path, with chained setters and a build that signs and
 * returns the same object; Bean groups the fields of one report entry.
 */
package com.cybeto.caihonglvxing.http.api.common

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetMyReportsApi : BaseSignedApi() {
    override fun getApi(): String {
        return "report/my_reports"
    }
    
    /**
     * Starts at 1, so a request built without calling setPage keeps page 1.
     */
    private var page: Int = 1
    
    fun setPage(page: Int) = apply {
        this.page = page
    }
    
    fun build(): GetMyReportsApi {
        generateSignature()
        return this
    }
    
    data class Bean(
        val type: Int?,
        val reason: String?,
        val desc: String?,
        val description: String?,
        val status: Int?,
        val result_desc: String?,
        val target_id: String?,
        val target_title: String?,
        val target_username: String?,
        val target_user_avatar: String?,
        val target_user_id: String?,
        val image_url: String?
    )
}
