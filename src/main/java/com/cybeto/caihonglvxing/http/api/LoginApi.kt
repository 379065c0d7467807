/*
 * Request for login by phone and code, together with its response bean. Unlike the binding
 * requests, the setters here do not sign. build() must run after both values are set, and without
 * it sign and timestamp stay null.
 */
package com.cybeto.caihonglvxing.http.api

class LoginApi : BaseSignedApi() {
    private var phone: String? = null
    private var code: String? = null

    fun setPhone(phone: String?): LoginApi {
        this.phone = phone
        return this
    }

    fun setCode(code: String?): LoginApi {
        this.code = code
        return this
    }

    /**
     * Signs the fields as they are now; changing a field after this leaves it outside the
     * signature.
     */
    fun build(): LoginApi {
        generateSignature()
        return this
    }

    override fun getApi(): String {
        return "base/login_by_phone_code"
    }

    /**
     * Each field has a private setter, so code outside the bean can read the response values but
     * not change them.
     */
    class Bean {
        var username: String? = null
            private set
        var id: Int? = null
            private set

        /**
         * 用户令牌
         */
        var access_token: String? = null
            private set // 公开的 getter
        /**
         * 获取token
         */
        fun getToken(): String {
            // A null or empty token both come back as "", so a caller can test isEmpty() without a
            // null check.
            return if (access_token == null
                || access_token!!.isEmpty()
                || "" == access_token
            ) "" else access_token!!
        }

        /**
         * 获取用户名字
         */
        val userName: String
            get() = if (username == null
                || username!!.isEmpty()
                || "" == username
            ) "" else username!!

        /**
         * 获取用户id
         */
        val userId: Int?
            get() = id
    }
}
