/*
 * QQ login request. The setters only store open_id, username and avatar, and build() signs
 * whatever is set at that moment, leaving null fields out of the signature. The Bean exposes the
 * returned token as read-only.
 */
package com.cybeto.caihonglvxing.http.api

/**
 * QQ登录接口
 */
class LoginByQQApi : BaseSignedApi() {
    private var open_id: String? = null
    private var username: String? = null
    private var avatar: String? = null

    fun setOpenId(open_id: String?): LoginByQQApi {
        this.open_id = open_id
        return this
    }

    fun setUserName(username: String?): LoginByQQApi {
        this.username = username
        return this
    }

    fun setAvatar(avatar: String?): LoginByQQApi {
        this.avatar = avatar
        return this
    }

    fun build(): LoginByQQApi {
        generateSignature()
        return this
    }

    override fun getApi(): String {
        return "base/login_by_qq"
    }

    class Bean {
        var token: String? = null
            private set
    }
}
