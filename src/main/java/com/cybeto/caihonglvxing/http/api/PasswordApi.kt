/*
 * Password change request that sends phone, code and the new password to user/password. It
 * implements IRequestApi directly, so it is never signed, and each setter only stores its value
 * and returns this for chaining.
 */
package com.cybeto.caihonglvxing.http.api

import com.hjq.http.config.IRequestApi

/**
 * 修改密码
 */
class PasswordApi : IRequestApi {
    private var phone: String? = null
    private var code: String? = null
    private var password: String? = null

    override fun getApi(): String {
        return "user/password"
    }

    fun setPhone(phone: String?): PasswordApi {
        this.phone = phone
        return this
    }

    fun setCode(code: String?): PasswordApi {
        this.code = code
        return this
    }

    fun setPassword(password: String?): PasswordApi {
        this.password = password
        return this
    }
}
