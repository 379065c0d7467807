/*
 * WeChat binding request; setUnionId stores the value and signs again, so union_id becomes the
 * signed parameter key.
 */
package com.cybeto.caihonglvxing.http.api

/**
 * 绑定微信
 */
class BindWeChatApi : BaseSignedApi() {
    private var union_id: String? = null
    fun setUnionId(unionId: String?): BindWeChatApi {
        union_id = unionId
        generateSignature()
        return this
    }

    override fun getApi(): String {
        return "base/bind_wechat"
    }
}
