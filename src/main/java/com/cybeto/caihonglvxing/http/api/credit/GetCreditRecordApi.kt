/*
 * Prepares a paged query for "credit/my_records": page starts at 1 and page_size at 20, the
 * chained setters change them, and build() signs the request and returns the same instance.
 */
package com.cybeto.caihonglvxing.http.api.credit

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetCreditRecordApi : BaseSignedApi() {
    private var page: Int = 1
    private var page_size: Int = 20

    override fun getApi(): String = "credit/my_records"

    fun setPage(page: Int) = apply { this.page = page }
    fun setPageSize(pageSize: Int) = apply { this.page_size = pageSize }

    /**
     * Signing happens here, so call setPage and setPageSize before build() rather than after it.
     */
    fun build(): GetCreditRecordApi {
        generateSignature()
        return this
    }

    data class Bean(
        val number: Int,
        val type: Int,
        val reason: String?,
        val admin_username: String?,
        val created_at: String?
    )
}
