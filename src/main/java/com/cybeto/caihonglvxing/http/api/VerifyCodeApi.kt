/*
 * Unsigned request that sends phone and code to code/checkout; each setter only stores its value
 * and returns this so calls can be chained.
 */
package com.cybeto.caihonglvxing.http.api

import com.hjq.http.config.IRequestApi

class VerifyCodeApi : IRequestApi {
    private var phone: String? = null
    private var code: String? = null

    override fun getApi(): String {
        return "code/checkout"
    }

    fun setPhone(phone: String?): VerifyCodeApi {
        this.phone = phone
        return this
    }

    fun setCode(code: String?): VerifyCodeApi {
        this.code = code
        return this
    }
}
