/*
 * WeChat login request that signs only when build() is called, covering union_id, username and
 * avatar as they are then. Unset fields are left out, and the Bean holds the returned token as
 * read-only.
 */
package com.cybeto.caihonglvxing.http.api

/**
 * 微信登录接口
 */
class LoginByWeChatApi : BaseSignedApi() {
    private var union_id: String? = null
    private var username: String? = null
    private var avatar: String? = null

    /**
     * The argument is stored in union_id, so the signed key is union_id even though the method is
     * named setOpenId.
     */
    fun setOpenId(open_id: String?): LoginByWeChatApi {
        union_id = open_id
        return this
    }

    fun setUserName(username: String?): LoginByWeChatApi {
        this.username = username
        return this
    }

    fun setAvatar(avatar: String?): LoginByWeChatApi {
        this.avatar = avatar
        return this
    }

    fun build(): LoginByWeChatApi {
        generateSignature()
        return this
    }

    override fun getApi(): String {
        return "base/login_by_wechat"
    }

    class Bean {
        var token: String? = null
            private set
    }
}
