/*
 * Holds a key that may be null for the common/token path; build signs the request and returns this
 * instance.
 */
package com.cybeto.caihonglvxing.http.api.common

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetQiniuTokenApi : BaseSignedApi() {
    override fun getApi(): String {
        return "common/token"
    }
    
    private var key: String? = null
    
    fun setKey(key: String?) = apply {
        this.key = key
    }
    
    fun build(): GetQiniuTokenApi {
        generateSignature()
        return this
    }
}
