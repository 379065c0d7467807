/*
 * Request for "address/default" with no fields of its own. build() only calls generateSignature.
 */
package com.cybeto.caihonglvxing.http.api.address

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetAddressDefaultApi : BaseSignedApi() {

    override fun getApi(): String = "address/default"

    fun build(): GetAddressDefaultApi = apply {
        generateSignature()
    }
}
