/*
 * Request for "address/delete" carrying one address id. Call setId, then build(), which calls
 * generateSignature.
 */
package com.cybeto.caihonglvxing.http.api.address

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class DeleteAddressApi : BaseSignedApi() {

    /**
     * Stays null until setId runs.
     */
    private var id: Int? = null

    override fun getApi(): String = "address/delete"

    fun setId(addressId: Int) = apply {
        this.id = addressId
    }

    fun build(): DeleteAddressApi = apply {
        generateSignature()
    }
}
