/*
 * Phone binding request whose two setters each store a value and sign again at once.
 */
package com.cybeto.caihonglvxing.http.api

/**
 * 绑定手机号
 */
class BindPhoneApi : BaseSignedApi() {
    private var phone: String? = null
    private var code: String? = null

    override fun getApi(): String {
        return "base/bind_phone"
    }

    fun setPhone(phone: String?): BindPhoneApi {
        this.phone = phone
        // Calling setPhone and then setCode leaves a signature that covers both fields; calling
        // only one signs without the other.
        generateSignature()
        return this
    }

    fun setCode(code: String?): BindPhoneApi {
        this.code = code
        generateSignature()
        return this
    }
}
