/*
 * Registration request that holds phone, code and password for user/register, with an empty Bean.
 * It implements IRequestApi directly, so nothing is signed and the setters only store values for
 * chaining.
 */
package com.cybeto.caihonglvxing.http.api

import com.hjq.http.config.IRequestApi

/**
 * 注册
 */
class RegisterApi : IRequestApi {
    private var phone: String? = null
    private var code: String? = null
    private var password: String? = null

    override fun getApi(): String {
        return "user/register"
    }

    fun setPhone(phone: String?): RegisterApi {
        this.phone = phone
        return this
    }

    fun setCode(code: String?): RegisterApi {
        this.code = code
        return this
    }

    fun setPassword(password: String?): RegisterApi {
        this.password = password
        return this
    }

    class Bean
}
