/*
 * Paged request for "address/list". build() calls generateSignature after the setters.
 */
package com.cybeto.caihonglvxing.http.api.address

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetAddressListApi : BaseSignedApi() {

    /**
     * If no setter runs, the request asks for page 1 with 20 items per page.
     */
    private var page: Int = 1
    private var page_size: Int = 20

    override fun getApi(): String = "address/list"

    fun setPage(page: Int) = apply { this.page = page }
    fun setPageSize(pageSize: Int) = apply { this.page_size = pageSize }

    fun build(): GetAddressListApi = apply {
        generateSignature()
    }

    /**
     * One listed address. Here is_default arrives as a nullable Boolean, unlike the 1 or 0 Int
     * that the create and update requests hold.
     */
    data class Bean(
        val id: Int,
        val province: String?,
        val city: String?,
        val district: String?,
        val address: String?,
        val name: String?,
        val phone: String?,
        val is_default: Boolean?,
    )
}
