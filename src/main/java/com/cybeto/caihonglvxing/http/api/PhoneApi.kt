/*
 * Request to change the account's phone, holding preCode, the new phone and its code. It
 * implements IRequestApi directly, so it is never signed, and each setter returns this.
 */
package com.cybeto.caihonglvxing.http.api

import com.hjq.http.config.IRequestApi

/**
 * 修改手机号
 */
class PhoneApi : IRequestApi {
    private var preCode: String? = null
    private var phone: String? = null
    private var code: String? = null

    override fun getApi(): String {
        return "user/phone"
    }

    fun setPreCode(preCode: String?): PhoneApi {
        this.preCode = preCode
        return this
    }

    fun setPhone(phone: String?): PhoneApi {
        this.phone = phone
        return this
    }

    fun setCode(code: String?): PhoneApi {
        this.code = code
        return this
    }
}
